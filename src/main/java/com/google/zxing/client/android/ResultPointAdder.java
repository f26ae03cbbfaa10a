package com.google.zxing.client.android;

import com.google.zxing.r;
import com.google.zxing.s;

final class ResultPointAdder implements s {
   private final ViewfinderView viewfinder;

   ResultPointAdder(ViewfinderView viewfinder) {
      this.viewfinder = viewfinder;
   }

   /**
    * Each found point goes into the viewfinder's list. The point is dropped when the viewfinder or
    * its list is null.
    */
   @Override
   public final void a(r resultPoint) {
      if(this.viewfinder != null) {
         ViewfinderView viewfinderView = this.viewfinder;
         if (viewfinderView.resultPoints != null) {
        	 viewfinderView.resultPoints.add(resultPoint);
         }
      }
   }
}

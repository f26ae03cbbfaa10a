/*
 * Forwards each candidate point found during decoding into the viewfinder's resultPoints
 * collection, dropping it when the view or that collection is null.
 */
package com.google.zxing.client.android;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

final class ResultPointAdder implements ResultPointCallback {
   private final ViewfinderView viewfinder;

   ResultPointAdder(ViewfinderView viewfinder) {
      this.viewfinder = viewfinder;
   }

   @Override
   public final void foundPossibleResultPoint(ResultPoint resultPoint) {
      if(this.viewfinder != null) {
         ViewfinderView viewfinderView = this.viewfinder;
         if (viewfinderView.resultPoints != null) {
        	 viewfinderView.resultPoints.add(resultPoint);
         }
      }
   }
}

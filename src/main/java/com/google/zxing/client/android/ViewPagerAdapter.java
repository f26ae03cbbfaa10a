/*
 * Pages over a fixed list of ready-made views. Each page object is the View itself, and views are
 * added to and removed from the container directly.
 */
package com.google.zxing.client.android;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class ViewPagerAdapter extends PagerAdapter {
  
     private List<View> views;             

     public ViewPagerAdapter (List<View> views){ 
         this.views = views; 
     }    

     public final int getCount(){ 
    	 // A null list gives zero pages.
    	 return views != null ? views.size(): 0;
     }             

     /**
      * Identity works here because instantiateItem returns the same View it adds.
      */
     public final boolean isViewFromObject(View view, Object obj){ 
    	 return view == obj;
     }       

     public final void destroyItem(ViewGroup container, int position, Object object){                         
         if(object instanceof View){
             container.removeView((View)object);
         }
     }    

     /**
      * Adds the view at this position and returns it as the page key.
      */
     public final Object instantiateItem(ViewGroup container, int position){ 
         container.addView(views.get(position)); 
         return views.get(position);
     } 
}

/*
 * Connects a ZoomControls widget's buttons to the map's zoom and tracks whether the buttons are
 * shown in isVisible. show and hide post their work to the widget's queue, and setVisible posts
 * again, so the buttons change on a later pass rather than during the call. Clicks act only while
 * isVisible is true, and it starts false, so they are ignored until a show has run.
 */
package com.weather.Weather.map.interactive.webmap;

import android.view.View;
import android.widget.ZoomControls;

import com.weather.Weather.map.MapInterface;

public class Zoom {
    
    private final ZoomControls zoomControls;
    private boolean isVisible = false;
    
    public Zoom(final MapInterface map, ZoomControls zoomControls) {
        this.zoomControls =  zoomControls; 
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isVisible) {
                    show();
                    map.zoomIn();
                }
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isVisible) {
                    show();
                    map.zoomOut();
                }
            }
        });
    }
    
    public void hide() {
        zoomControls.post(new Runnable() {
            @Override
            public void run() {
                if(isVisible) {
                    // setVisible changes each child button, not the ZoomControls container itself.
                    setVisible(View.INVISIBLE);
                    // The flag flips at once, before setVisible's own posted runnable runs, so a
                    // repeated hide is ignored straight away; show behaves the same way.
                    isVisible = false;
                }
            }
        });
    }
    public void show() {
        zoomControls.post(new Runnable() {
            @Override
            public void run() {
                if(!isVisible) {
                    setVisible(View.VISIBLE);
                    isVisible = true;
                }
            }
        });
    }
    
    public void setVisible(final int visible) {
        zoomControls.post(new Runnable() {
            @Override
            public void run() {
                int numChildren = zoomControls.getChildCount();
                for(int viewCnt = 0; viewCnt < numChildren; viewCnt++) {
                    View view = zoomControls.getChildAt(viewCnt);
                    view.setVisibility(visible);
                    }
                }
        });
        
    }

}

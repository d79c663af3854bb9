/*
 * Forwards scroll events from a View's generic motion listener to a B4A sub, passing the vertical
 * scroll axis value and letting the sub's return value decide whether the event is consumed.
 */
package ro.lanbelio.prxtx4lib;

import android.view.MotionEvent;
import android.view.View;

import anywheresoftware.b4a.BA;

@BA.ShortName("OnScroll")

public class onScroll {

    private String eventSub;

    public void setCallBack(final BA ba,  final View view, String eventname) {
        eventSub = eventname.toLowerCase(BA.cul);
        view.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override                                
            public boolean onGenericMotion(View v, MotionEvent event) {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_SCROLL: {
                        // If the sub returns nothing, the scroll is still treated as consumed.
                        // Every other action returns false, so other handlers still see it.
                        Object result = ba.raiseEvent(v, eventSub, event.getAxisValue(MotionEvent.AXIS_VSCROLL));
                        if (result != null)
                            return (Boolean)result;
                        else return true;
                    }
                    default:
                        return false;
                }
            }
        });
    }
}

/*
 * A ListView that, while expanded (the default), measures itself tall enough for every row and
 * writes that height into its layout params, so it can sit inside a scrolling parent without
 * scrolling itself. Calling setExpanded(false) restores normal ListView measuring.
 */
package telvoto.mtn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandableHeightListView extends ListView{
    boolean expanded=true;
    public ExpandableHeightListView(Context context, AttributeSet attrs,int defStyle){
        super(context, attrs, defStyle);
    }
    public ExpandableHeightListView(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    public ExpandableHeightListView(Context context){
        super(context);
    }
    public boolean getExpanded(){
        return expanded;
    }
    public void setExpanded(boolean expanded){
        this.expanded=expanded;
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        if(getExpanded()){
            // largest size a measure spec can carry, so every row is measured
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            ViewGroup.LayoutParams params = getLayoutParams();
            // Fixing params.height keeps later layout passes of the parent at the full content
            // height.
            params.height = getMeasuredHeight();
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

/*
 * A title bar view that inflates R.layout.app_title into itself and exposes its title text, a
 * right-hand image button and a right-hand button. The child views are looked up only when the
 * inflated view is not in edit mode, so in the layout editor the fields stay null.
 */
package com.galmetix.batterymonitor52rex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmetix.batterymonitor52rex.R;

public class AppTitleLayout extends RelativeLayout{
    private TextView mTextView;
    private ImageButton mImgBtnRight;
    private Button mBtn;
    public AppTitleLayout(Context context, AttributeSet attrs){

        super(context, attrs);
        // Inflating with a null parent drops the layout parameters from the XML root, so they are
        // set explicitly below to fill this RelativeLayout.
        View rootView = LayoutInflater.from(this.getContext()).inflate(R.layout.app_title, null);
        if (!rootView.isInEditMode()) {
            rootView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mTextView = (TextView)rootView.findViewById(R.id.textView_app_title);
            mImgBtnRight = (ImageButton)rootView.findViewById(R.id.imageBtn_user_settings);
            mBtn = (Button)rootView.findViewById(R.id.btn_app_title_right);
        }
        this.addView(rootView);
    }

    public final Button getRightBtn(){
        return mBtn;
    }
    public final void setTitleText(int resID){
        mTextView.setText(resID);
    }
    public final void setTitleText(String title){
        mTextView.setText(title);
    }

    public final void hideRightImgBtn(){
        // INVISIBLE keeps the button's space in the layout, so the title does not shift when the
        // button is hidden.
        mImgBtnRight.setVisibility(INVISIBLE);
    }

    /**
     * Makes the button visible again, which undoes hideRightImgBtn.
     */
    public final void setRightImgBtn(int ResID){
        mImgBtnRight.setImageResource(ResID);
        mImgBtnRight.setVisibility(VISIBLE);
    }


}

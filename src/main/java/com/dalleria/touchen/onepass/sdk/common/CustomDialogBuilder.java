/*
 * An AlertDialog builder that puts the title, message and icon into a custom inflated layout
 * instead of the platform's own fields. The constructor inflates the layout and caches its views.
 * Every setter writes to those views and returns the builder for chaining. show() hides the title
 * panel before building when no title text was set, and extra layouts can be stacked into the
 * layout's custom panel.
 */
package com.dalleria.touchen.onepass.sdk.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalleria.touchen.onepass.sdk.R;

public class CustomDialogBuilder extends AlertDialog.Builder {

  private TextView titleView;
  private TextView messageView;
  private ImageView iconView;
  private View dialogView;
  private View dividerView;

  public CustomDialogBuilder(Context context){
    super(context);
    dialogView = View.inflate(context, R.layout.op_custom_dialog_layout, null);
    // The inflated layout becomes the dialog's content, which is why the setTitle, setMessage and
    // setIcon overrides below write to its views instead of calling super.
    setView(dialogView);
    titleView = (TextView) dialogView.findViewById(R.id.alertTitle);
    messageView = (TextView) dialogView.findViewById(R.id.message);
    iconView = (ImageView) dialogView.findViewById(R.id.icon);
    dividerView = dialogView.findViewById(R.id.titleDivider);
  }

  public CustomDialogBuilder setTitleColor(int color){
    titleView.setTextColor(color);
    return this;
  }

  public CustomDialogBuilder setDividerColorHex(String colorHex){
    // Color.parseColor throws IllegalArgumentException for strings it cannot parse, such as
    // "#12345", so callers must pass a valid colour string.
    dividerView.setBackgroundColor(Color.parseColor(colorHex));
    return this;
  }

  public CustomDialogBuilder setTitleColorHex(String colorHex){
    titleView.setTextColor(Color.parseColor(colorHex));
    return this;
  }

  public CustomDialogBuilder setDividerColor(int color){
    dividerView.setBackgroundColor(color);
    return this;
  }

  @Override
  public AlertDialog show(){
    // An empty title hides the whole top panel, so the title row takes no space.
    if (titleView.getText().equals("")){
      dialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
    }
    return super.show();
  }

  @Override
  public CustomDialogBuilder setTitle(CharSequence text){
    titleView.setText(text);
    return this;
  }

  @Override
  public CustomDialogBuilder setMessage(CharSequence text){
    messageView.setText(text);
    return this;
  }

  @Override
  public CustomDialogBuilder setMessage(int resourceId){
    messageView.setText(resourceId);
    return this;
  }

  @Override
  public CustomDialogBuilder setIcon(int resourceId){
    iconView.setImageResource(resourceId);
    return this;
  }

  @Override
  public CustomDialogBuilder setIcon(Drawable icon){
    iconView.setImageDrawable(icon);
    return this;
  }

  public CustomDialogBuilder addCustomView(int layoutId, Context context){
    View customView = View.inflate(context, layoutId, null);
    ((FrameLayout)dialogView.findViewById(R.id.customPanel)).addView(customView);
    return this;
  }
}

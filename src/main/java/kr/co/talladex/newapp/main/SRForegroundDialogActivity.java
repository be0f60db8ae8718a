/*
 * Shows a transparent, dialog-style screen with a title and a message taken from the launching
 * intent's extras. The detail button asks the web activity to load a fixed notice-list page and
 * then closes this screen. The close button only closes it. Like the other dialogs, it sets the
 * messaging service's foreground flag between onStart and onStop.
 */
package kr.co.talladex.newapp.main;

import kr.co.talladex.newapp.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import kr.co.talladex.newapp.push.SrtFirebaseMessagingService;
import kr.co.talladex.newapp.webview.SRWebActivity;

public class SRForegroundDialogActivity extends Activity {
	
	private String title = "";
	private String message = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_foreground);
        
        Intent intent = getIntent();
        // getExtras is null when no extras were added, so this screen must be launched with at
        // least one extra.
        Bundle bundle = intent.getExtras();
        
        // The default "알림" applies only when "title" is missing or null; "msg" has no default.
        title = bundle.getString("title", "알림");
        message = bundle.getString("msg");
        
        // This local TextView hides the title field, so the field has to be read through
        // this.title.
        TextView title = findViewById(R.id.title_text);
        title.setText(this.title);
        
        TextView msg = findViewById(R.id.message_text);
        msg.setText(message);
        
        Button btn_detail = findViewById(R.id.btn_detail);
        btn_detail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A static call that reaches the web activity directly; this dialog then finishes,
				// uncovering that screen.
				SRWebActivity.loadPage("https://app.railway.example/neo/atc/selectListAtc14016_n.do?pageNo=0");
				finish();
			}
		});
        
        Button btn_close = findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
    
	@Override
	public void onStart() {
		super.onStart();
		SrtFirebaseMessagingService.inForeground = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		SrtFirebaseMessagingService.inForeground = false;
	}
}

/*
 * Shows a transparent, title-less screen listing six fixed text entries next to their zero-based
 * row numbers. Tapping an entry copies its text to the clipboard, shows a toast and closes the
 * screen, while the OK button closes it without copying. The activity and its inner adapter read
 * the same list, which onCreate fills before the adapter is attached. onStart and onStop switch
 * the messaging service's static foreground flag on and off while the screen is visible.
 */
package kr.co.talladex.newapp.main;

import kr.co.talladex.newapp.R;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import kr.co.talladex.newapp.push.SrtFirebaseMessagingService;

public class SRForceDialog extends Activity {
	
	/**
	 * Filled in onCreate and handed to the adapter by reference, so the adapter reads this same
	 * list rather than its own copy.
	 */
	ArrayList items;
	
	public SRForceDialog() {
		super();
		items = new ArrayList();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_force);
        
        items.add("TEST 1");
        items.add("TEST 2");
        items.add("TEST 3");
        items.add("TEST 4");
        items.add("TEST 5");
        items.add("TEST 6");
        
        TextListAdapter mMenuAdapter = new TextListAdapter(this, items);		
		
		ListView lv  = findViewById(R.id.list_view);
		lv.setAdapter(mMenuAdapter);
		
		Button btn_ok = findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    /**
     * Adapts the shared list to rows of the list view. The count, the items and the ids all come
     * straight from list positions.
     */
    public class TextListAdapter extends BaseAdapter { 
		 
		private Context context;
		private LayoutInflater inflater = null;
		private ArrayList items;
		
		public TextListAdapter(Context context, ArrayList items) {
			this.context = context;
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			if (view == null) {
				// A recycled row is reused as is, and a new one is inflated only when the list
				// view passes none.
				view = inflater.inflate(R.layout.item_force_list, parent, false);
			}
			
			final TextView num = view.findViewById(R.id.item_number);
			// Concatenating with an empty string turns the int position into text, so the first
			// row shows "0".
			num.setText(position+"");
			
			final TextView txt = view.findViewById(R.id.item_text);
			// The cast needs every list element to be a CharSequence; onCreate adds only Strings.
			txt.setText((CharSequence)items.get(position));
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Both getSystemService and finish belong to the enclosing activity, so a tap
					// closes the whole screen, not just the row.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("1", txt.getText().toString());
					clipboard.setPrimaryClip(clip);
					
					Toast.makeText(context, "클립보드에 복사되었습니다.", Toast.LENGTH_SHORT).show();
					finish();
				}
			});
			
			return view;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The flag is one static field that other dialog screens also write, so whichever onStart
		// or onStop ran last decides its value.
		SrtFirebaseMessagingService.inForeground = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		SrtFirebaseMessagingService.inForeground = false;
	}
}

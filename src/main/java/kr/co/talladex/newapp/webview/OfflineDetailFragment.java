/*
 * Shows the details of one offline ticket as a list with one row per passenger. newInstance stores
 * the ticket in a field, and onCreateView inflates the layout and then calls initViews. initViews
 * wires the close button to SROfflineActivity.popFragment and attaches the inner adapter. The
 * adapter is an inner class, so every row reads the fragment's shared item, which must be set
 * before the view is created. Each row fills both the one-way and round-trip views and then hides
 * the ones the trip does not use.
 */
package kr.co.talladex.newapp.webview;

import kr.co.talladex.newapp.R;

import com.bumptech.glide.Glide;

import logging.Logger;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class OfflineDetailFragment extends Fragment {
	/**
	 * The ticket being shown. It is set only by newInstance and is read by every adapter row.
	 */
	private OfflineFragment.OfflineItem item;
	/**
	 * Assigned in onCreateView before initViews runs, because initViews looks up its child views
	 * through this reference.
	 */
	private View rootView = null;
	private ImageView closeButton =  null;
	private ListView listView = null;

	/**
	 * The item is assigned straight to the field rather than passed through a Bundle of arguments.
	 */
	public static OfflineDetailFragment newInstance(OfflineFragment.OfflineItem item) {
		OfflineDetailFragment detailFragment = new OfflineDetailFragment();
		detailFragment.item = item;

		return detailFragment;
	}

	/**
	 * Must run only after rootView has been inflated. Otherwise the findViewById calls below have
	 * no view to search.
	 */
	public void initViews() {
		closeButton = rootView.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closing is delegated to the activity's static popFragment rather than handled by
				// this fragment.
				SROfflineActivity.popFragment();
			}
		});

		// The adapter keeps this context, but getView inflates rows with the parent's context.
		OfflineItemAdapter adapter = new OfflineItemAdapter(getActivity());

		listView = rootView.findViewById(R.id.list);
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("SROfflineDetailFragment - onCreate");
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.sroffline_detail_fragment, container, false);

		initViews();

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug("SROfflineDetailFragment - onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("SROfflineDetailFragment - onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.debug("SROfflineDetailFragment - onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.debug("SROfflineDetailFragment - onStop");
	}

	/**
	 * One row per passenger. getItem and getItemId just return the position, and almost all row
	 * content comes from the shared item. Only the seat-number lookups depend on position.
	 */
	public class OfflineItemAdapter extends BaseAdapter {
		Context context;

		public OfflineItemAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
				// The passenger count is held as a string and parsed, so "2" gives two rows. A
				// non-numeric string makes Integer.valueOf throw NumberFormatException.
				return Integer.valueOf(item.getPassengerCount());
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when there is no recycled view to reuse. Every row shows
			// the same item, so a recycled view is simply overwritten with the same values.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.offline_detail_item, parent, false);
			}

			LinearLayout oneWayLayout = convertView.findViewById(R.id.oneway_layout);
			LinearLayout doubleWayLayout = convertView.findViewById(R.id.doubleway_layout);
			LinearLayout priceLayout = convertView.findViewById(R.id.price_layout);

			// A round trip shows both legs and the return price
			if (item.getRoundTrip().equals("true")) {
				// Only the exact string "true" selects this branch. Any other value, such as
				// "True", shows the one-way layout.
				oneWayLayout.setVisibility(View.GONE);
				doubleWayLayout.setVisibility(View.VISIBLE);
				priceLayout.setVisibility(View.VISIBLE);

			} else {
				oneWayLayout.setVisibility(View.VISIBLE);
				doubleWayLayout.setVisibility(View.GONE);
				priceLayout.setVisibility(View.GONE);
			}

			TextView date_tv = convertView.findViewById(R.id.date_tv);
			String date = (SROfflineActivity.formatDate(item.getDepartureDate(), 1));

			// Keeps the first two "/"-separated parts of the formatted date and joins them without
			// the slash, so "x/y/z" becomes "xy". If the string has no "/", indexing [1] throws.
			String[] date_split_arr = date.split("/");
			String date_format = date_split_arr[0] + date_split_arr[1];
			date_tv.setText(date_format);

			TextView dep_sta_et = convertView.findViewById(R.id.dep_sta_et);
			dep_sta_et.setText(item.getDepartureStation());

			TextView dep_time_tv = convertView.findViewById(R.id.dep_time_tv);
			String dep_time = SROfflineActivity.formatTime(item.getDepartureTime(), 1);
			// The AM/PM label is computed from the formatted time and appended after a space.
			String dep_timeFormat = dep_time + " " + SROfflineActivity.getAmPm(dep_time.toString());
			dep_time_tv.setText(dep_timeFormat);

			TextView arr_sta_et = convertView.findViewById(R.id.arr_sta_et);
			arr_sta_et.setText(item.getArrivalStation());

			TextView arr_time_tv = convertView.findViewById(R.id.arr_time_tv);
			String arr_time = SROfflineActivity.formatTime(item.getArrivalTime(), 1);
			String arr_timeFormat = arr_time + " " + SROfflineActivity.getAmPm(arr_time.toString());
			arr_time_tv.setText(arr_timeFormat);


			// These views are filled whether or not their layout is visible. Only the block
			// guarded by the round-trip check further down is skipped for one-way tickets.
			TextView oneway_dep_sta_et = convertView.findViewById(R.id.oneway_dep_sta_et);
			oneway_dep_sta_et.setText(item.getDepartureStation());

			TextView oneway_dep_time_tv = convertView.findViewById(R.id.oneway_dep_time_tv);
			oneway_dep_time_tv.setText(SROfflineActivity.formatTime(item.getDepartureTime(), 1));

			TextView oneway_dep_ampm_tv = convertView.findViewById(R.id.oneway_dep_ampm_tv);
			// The AM/PM label is derived from the text just set on the time view, so it always
			// matches what is displayed.
			oneway_dep_ampm_tv.setText(SROfflineActivity.getAmPm(oneway_dep_time_tv.getText().toString()));

			TextView oneway_arr_sta_et = convertView.findViewById(R.id.oneway_arr_sta_et);
			oneway_arr_sta_et.setText(item.getArrivalStation());

			TextView oneway_arr_time_tv = convertView.findViewById(R.id.oneway_arr_time_tv);
			oneway_arr_time_tv.setText(SROfflineActivity.formatTime(item.getArrivalTime(), 1));

			TextView oneway_arr_ampm_tv = convertView.findViewById(R.id.oneway_arr_ampm_tv);
			oneway_arr_ampm_tv.setText(SROfflineActivity.getAmPm(oneway_arr_time_tv.getText().toString()));

			TextView oneway_f_time_tv = convertView.findViewById(R.id.oneway_f_time_tv);
			// Despite its one-way prefix, this view shows the return arrival time.
			oneway_f_time_tv.setText(SROfflineActivity.formatTime(item.getReturnArrivalTime(), 1));

			TextView oneway_f_ampm_tv = convertView.findViewById(R.id.oneway_f_ampm_tv);
			oneway_f_ampm_tv.setText(SROfflineActivity.getAmPm(oneway_f_time_tv.getText().toString()));


			TextView return_dep_sta_et = convertView.findViewById(R.id.return_dep_sta_et);
			return_dep_sta_et.setText(item.getReturnDepartureStation());

			TextView return_dep_time_et = convertView.findViewById(R.id.return_dep_time_et);
			return_dep_time_et.setText(SROfflineActivity.formatTime(item.getReturnDepartureTime(), 1));

			TextView return_dep_time_ampm_tv = convertView.findViewById(R.id.return_dep_time_ampm_tv);
			return_dep_time_ampm_tv.setText(SROfflineActivity.getAmPm(return_dep_time_et.getText().toString()));


			TextView res_no_et = convertView.findViewById(R.id.res_no_et);
			// The reservation number and its sequence are shown separated by a space, with leading
			// zeros stripped from the sequence.
			res_no_et.setText(item.getReservationNumber()
							+ " " + SROfflineActivity.stripLeadingZeros(item.getReservationSeq()));

			TextView phone_no_et = convertView.findViewById(R.id.phone_no_et);
			phone_no_et.setText(item.getPhoneNumber());

			TextView oneway_wk_tv = convertView.findViewById(R.id.oneway_wk_tv);
			// A passenger type of "1" shows the adult label. Any other value, including an empty
			// string, shows the child label.
			if(item.getPassengerType().equals("1")) {
				oneway_wk_tv.setText("어른");
			}else {
				oneway_wk_tv.setText("어린이");
			}

			TextView oneway_train_no_tv = convertView.findViewById(R.id.oneway_train_no_tv);
			// The car number has its leading zeros stripped and is followed by the car suffix and
			// the seat class in parentheses.
			oneway_train_no_tv.setText(SROfflineActivity.stripLeadingZeros(item.getCarNumber())
					+ "호차" + " (" + item.getSeatClass() + ")");

			TextView oneway_seat_num_tv = convertView.findViewById(R.id.oneway_seat_num_tv);
			// Seat numbers arrive as one comma-separated string, and the row position picks this
			// passenger's seat, so "3A,3B" at position 1 gives "3B". There must be at least as
			// many entries as the passenger count, or indexing throws.
			oneway_seat_num_tv.setText(item.getSeatNumbers().split(",")[position]);

			TextView return_wk_tv = convertView.findViewById(R.id.return_wk_tv);
			if(item.getReturnPassengerType().equals("1")) {
				return_wk_tv.setText("어른");
			}else {
				return_wk_tv.setText("어린이");
			}
			// Return seat, class and reservation views are filled only for round trips. The return
			// seat list is indexed by position just like the outbound one.
			if (item.getRoundTrip().equals("true")) {
				TextView return_train_no_tv = convertView.findViewById(R.id.return_train_no_tv);
				return_train_no_tv.setText(SROfflineActivity.stripLeadingZeros(item.getReturnCarNumber()) + "호차");

				TextView return_seat_num_tv = convertView.findViewById(R.id.return_seat_num_tv);
				return_seat_num_tv.setText("(" + item.getReturnSeatClass() + ")");

				Logger.debug("item : " + item.getReturnSeatNumbers());
				TextView return_seat_num_no_tv = convertView.findViewById(R.id.return_seat_num_no_tv);

				return_seat_num_no_tv.setText(item.getReturnSeatNumbers().split(",")[position]);

				TextView return_phone_no_et = convertView.findViewById(R.id.return_phone_no_et);
				return_phone_no_et.setText(item.getPhoneNumber());

				TextView return_res_no_et = convertView.findViewById(R.id.return_res_no_et);
				return_res_no_et.setText(item.getReturnReservationNumber()
								+ " " + SROfflineActivity.stripLeadingZeros(item.getReturnReservationSeq()));
			}

			ImageView train_type_image = convertView.findViewById(R.id.train_type_image);
			// The same static drawable is loaded through Glide each time a row is bound.
			Glide.with(getActivity()).load(R.drawable.ic_train_type).into(train_type_image);

			TextView oneway_price_et = convertView.findViewById(R.id.oneway_price_et);
			// Amounts go through formatNumber and get the currency suffix appended.
			oneway_price_et.setText(SROfflineActivity.formatNumber(item.getPrice()) + "원");

			TextView oneway_ss_et = convertView.findViewById(R.id.oneway_ss_et);
			oneway_ss_et.setText(SROfflineActivity.formatNumber(item.getDiscountPrice()) + "원");

			TextView return_price_et = convertView.findViewById(R.id.return_price_et);
			return_price_et.setText(SROfflineActivity.formatNumber(item.getReturnPrice()) + "원");

			TextView oneway_return_car_no_et = convertView.findViewById(R.id.oneway_return_car_no_et);
			// The four ticket-number parts are joined with hyphens.
			oneway_return_car_no_et.setText(item.getTicketNumberFirst() + "-" + item.getTicketNumberSecond()
					+ "-" + item.getTicketNumberThird() + "-" + item.getTicketNumberFourth());

			return convertView;
		}
	}
}

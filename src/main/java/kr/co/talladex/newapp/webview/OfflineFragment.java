package kr.co.talladex.newapp.webview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kr.co.talladex.newapp.R;

import logging.Logger;

/**
 * The list of tickets stored on the device for use without a network: one row per ticket; a tap
 * opens its detail. The tickets are a JSON array under {@link #TICKETS} in the preferences "TALLADEX",
 * each an object whose keys are the {@link OfflineItem} getters' names ("departureDate", ...).
 */
public class OfflineFragment extends Fragment {
    public static final String TICKETS = "OFFLINE_TICKETS";

    public OfflineFragment() {
    }

    /** The stored tickets; an unreadable store counts as empty. */
    static List<OfflineItem> loadTickets(Context context) {
        List<OfflineItem> items = new ArrayList<>();
        String stored = context.getSharedPreferences("TALLADEX", Context.MODE_PRIVATE).getString(TICKETS, "[]");
        try {
            JSONArray tickets = new JSONArray(stored);
            for (int i = 0; i < tickets.length(); i++) {
                items.add(new OfflineItem(tickets.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.error("offline tickets : " + e.getMessage());
        }
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.offline_fragment, container, false);
        final List<OfflineItem> items = loadTickets(getActivity());
        ListView list = rootView.findViewById(R.id.offline_list);
        list.setEmptyView(rootView.findViewById(R.id.offline_empty));
        list.setAdapter(new ArrayAdapter<OfflineItem>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                OfflineItem item = getItem(position);
                ((TextView) row.findViewById(android.R.id.text2)).setText(
                        SROfflineActivity.formatTime(item.getDepartureTime(), 1) + " " + item.getDepartureStation()
                        + " → " + SROfflineActivity.formatTime(item.getArrivalTime(), 1) + " " + item.getArrivalStation()
                        + ("true".equals(item.getRoundTrip()) ? " (왕복)" : "") + ", " + item.getPassengerCount() + "명");
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SROfflineActivity.showDetail(items.get(position));
            }
        });
        return rootView;
    }

    /** One stored ticket; a missing field reads as "". */
    public static class OfflineItem {
        private final JSONObject ticket;

        public OfflineItem(JSONObject ticket) {
            this.ticket = ticket;
        }

        /** The row's first line: the departure date. */
        @Override
        public String toString() {
            return SROfflineActivity.formatDate(getDepartureDate(), 0) + "  " + getReservationNumber();
        }

        public String getArrivalStation() { return ticket.optString("arrivalStation"); }
        public String getArrivalTime() { return ticket.optString("arrivalTime"); }
        public String getCarNumber() { return ticket.optString("carNumber"); }
        public String getDepartureDate() { return ticket.optString("departureDate"); }
        public String getDepartureStation() { return ticket.optString("departureStation"); }
        public String getDepartureTime() { return ticket.optString("departureTime"); }
        public String getDiscountPrice() { return ticket.optString("discountPrice"); }
        public String getPassengerCount() { return ticket.optString("passengerCount"); }
        public String getPassengerType() { return ticket.optString("passengerType"); }
        public String getPhoneNumber() { return ticket.optString("phoneNumber"); }
        public String getPrice() { return ticket.optString("price"); }
        public String getReservationNumber() { return ticket.optString("reservationNumber"); }
        public String getReservationSeq() { return ticket.optString("reservationSeq"); }
        public String getReturnArrivalTime() { return ticket.optString("returnArrivalTime"); }
        public String getReturnCarNumber() { return ticket.optString("returnCarNumber"); }
        public String getReturnDepartureStation() { return ticket.optString("returnDepartureStation"); }
        public String getReturnDepartureTime() { return ticket.optString("returnDepartureTime"); }
        public String getReturnPassengerType() { return ticket.optString("returnPassengerType"); }
        public String getReturnPrice() { return ticket.optString("returnPrice"); }
        public String getReturnReservationNumber() { return ticket.optString("returnReservationNumber"); }
        public String getReturnReservationSeq() { return ticket.optString("returnReservationSeq"); }
        public String getReturnSeatClass() { return ticket.optString("returnSeatClass"); }
        public String getReturnSeatNumbers() { return ticket.optString("returnSeatNumbers"); }
        public String getRoundTrip() { return ticket.optString("roundTrip"); }
        public String getSeatClass() { return ticket.optString("seatClass"); }
        public String getSeatNumbers() { return ticket.optString("seatNumbers"); }
        public String getTicketNumberFirst() { return ticket.optString("ticketNumberFirst"); }
        public String getTicketNumberSecond() { return ticket.optString("ticketNumberSecond"); }
        public String getTicketNumberThird() { return ticket.optString("ticketNumberThird"); }
        public String getTicketNumberFourth() { return ticket.optString("ticketNumberFourth"); }
    }
}

package y2;

import kr.co.talladex.newapp.R;

public final class Id {
    public static final int close_button = R.id.close_button;
    public static final int list = R.id.list;
    public static final int oneway_layout = R.id.oneway_layout;
    public static final int doubleway_layout = R.id.doubleway_layout;
    public static final int price_layout = R.id.price_layout;
    public static final int train_type_image = R.id.train_type_image;
    public static final int date_tv = R.id.date_tv;
    public static final int dep_sta_et = R.id.dep_sta_et;
    public static final int dep_time_tv = R.id.dep_time_tv;
    public static final int arr_sta_et = R.id.arr_sta_et;
    public static final int arr_time_tv = R.id.arr_time_tv;
    public static final int oneway_dep_sta_et = R.id.oneway_dep_sta_et;
    public static final int oneway_dep_time_tv = R.id.oneway_dep_time_tv;
    public static final int oneway_dep_ampm_tv = R.id.oneway_dep_ampm_tv;
    public static final int oneway_arr_sta_et = R.id.oneway_arr_sta_et;
    public static final int oneway_arr_time_tv = R.id.oneway_arr_time_tv;
    public static final int oneway_arr_ampm_tv = R.id.oneway_arr_ampm_tv;
    public static final int oneway_f_time_tv = R.id.oneway_f_time_tv;
    public static final int oneway_f_ampm_tv = R.id.oneway_f_ampm_tv;
    public static final int return_dep_sta_et = R.id.return_dep_sta_et;
    public static final int return_dep_time_et = R.id.return_dep_time_et;
    public static final int return_dep_time_ampm_tv = R.id.return_dep_time_ampm_tv;
    public static final int res_no_et = R.id.res_no_et;
    public static final int phone_no_et = R.id.phone_no_et;
    public static final int oneway_wk_tv = R.id.oneway_wk_tv;
    public static final int oneway_train_no_tv = R.id.oneway_train_no_tv;
    public static final int oneway_seat_num_tv = R.id.oneway_seat_num_tv;
    public static final int return_wk_tv = R.id.return_wk_tv;
    public static final int return_train_no_tv = R.id.return_train_no_tv;
    public static final int return_seat_num_tv = R.id.return_seat_num_tv;
    public static final int return_seat_num_no_tv = R.id.return_seat_num_no_tv;
    public static final int return_phone_no_et = R.id.return_phone_no_et;
    public static final int return_res_no_et = R.id.return_res_no_et;
    public static final int oneway_price_et = R.id.oneway_price_et;
    public static final int oneway_ss_et = R.id.oneway_ss_et;
    public static final int return_price_et = R.id.return_price_et;
    public static final int oneway_return_car_no_et = R.id.oneway_return_car_no_et;
    public static final int favor_btn = R.id.favor_btn;
    public static final int recent_btn = R.id.recent_btn;
    public static final int rlp_btn = R.id.rlp_btn;
    public static final int safe_btn = R.id.safe_btn;
}

package resources;

import kr.co.talladex.newapp.R;

public final class StringIds {
    public static final int apiKey = R.string.apiKey;
    public static final int permissionTitle = R.string.permissionTitle;
    public static final int permissionMessage = R.string.permissionMessage;
    public static final int permissionMessageNew = R.string.permissionMessageNew;
    public static final int slide1Title = R.string.slide1Title;
    public static final int slide1Desc = R.string.slide1Desc;
    public static final int slide2Title = R.string.slide2Title;
    public static final int slide2Desc = R.string.slide2Desc;
    public static final int slide3Title = R.string.slide3Title;
    public static final int slide3Desc = R.string.slide3Desc;
    public static final int slide4Title = R.string.slide4Title;
}

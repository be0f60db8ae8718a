/*
 * Intro screen that shows four slides and, on creation, asks the user whether to proceed with a
 * permission request. Agreeing picks a three-permission set by API level and passes it to
 * requestMissingPermissions. That method gathers the denied permissions into pendingPermissions
 * and then either shows a rationale dialog or issues a system request with code 1.
 * onRequestPermissionsResult offers to open the app settings when the outcome is not acceptable,
 * and onResume re-runs the check on return from settings. Done or Skip stores isFirst = N in the
 * TALLADEX preferences and hands off to SRWebActivity.
 */
package kr.co.talladex.newapp.intro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

import java.util.ArrayList;

import introslide.IntroSlideFactory;
import kr.co.talladex.newapp.R;
import kr.co.talladex.newapp.webview.SRWebActivity;
import logging.Logger;

public class SRIntroActivity extends AppIntro {
    /**
     * Raw list of permission name strings shared by the check, the rationale dialog and onResume.
     * Entries are only ever added, so repeated checks append to it.
     */
    private ArrayList pendingPermissions = new ArrayList();
    /**
     * Set while scanning when at least one denied permission can be requested directly; cleared
     * just before the request is sent.
     */
    private boolean requestPending = false;
    private boolean showRationale = false;
    /**
     * Marks that the user was sent to the settings screen, so onResume knows to check again.
     */
    private boolean returnedFromSettings = false;

    /**
     * Below API 23 permissions are granted at install time, so the method only logs. From API 23
     * it considers only permissions currently denied.
     */
    private void requestMissingPermissions(String[] permissions) {
        Logger.debug("CHECK PERMISSION");

        if(Build.VERSION.SDK_INT >= 23) {
            Logger.info("마시멜로 이상");
            for(String permission : permissions) {
                if(checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                    if(shouldShowRequestPermissionRationale(permission)) {
                        pendingPermissions.add(permission);
                        showRationale = true;
                    } else {
                        // 일단 권한을 요청해
                        pendingPermissions.add(permission);
                        requestPending = true;
                    }
                }
            }

            // rationale(합리적이유) 표시를 권한이 필요한 이유를 설명
            if(this.showRationale) {
                this.showRationale = false;
                showRationaleDialog();
                return;
            }

            // 거부된 권한을 요청합니다.
            if(this.requestPending) {
                this.requestPending = false;
                // Request code 1 is the only code onRequestPermissionsResult acts on.
                requestPermissions((String[])pendingPermissions.toArray(new String[pendingPermissions.size()]), 1);
            }
        } else {
            Logger.info("마시멜로 이하");
        }

    }

    // 어플리케이션 설정 화면으로 이동
    public void openAppSettings() {
        // The flag is set before leaving so that the onResume call on return triggers a recheck.
        returnedFromSettings = true;
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
    }

    // 권한 요청 안내 다이얼로그
    public void showRationaleDialog() {
        new AlertDialog.Builder(this).setTitle("권한 요청 안내").setMessage("해당 기능을 사용하기 위해서 시스템 권한이 필요합니다.\n진행 하시겠습니까?")
                .setCancelable(false)
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining makes no request and only shows an informational message.
                        showRationale = true;
                        dialog.dismiss();
                        showMessageDialog("안내", "해당기능은 권한을 혀용하셔야만 사용이 가능합니다.");
                    }
                }).setPositiveButton("요청", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showRationale = false;
                dialog.dismiss();
                // Requests the whole pending list, including permissions that did not need a
                // rationale.
                String[] per = (String[])pendingPermissions.toArray(new String[pendingPermissions.size()]);
                requestPermissions(per, 1);
            }
        }).create().show();
    }

    // 메시지 다이얼로그
    public void showMessageDialog(String title, String msg) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    // 권한 요청 안내 다이얼로그
    public void showPermissionDialog() {
        int permissionMessage;
        // API 33 and above gets a separate message resource.
        if (Build.VERSION.SDK_INT >= 33) {
            permissionMessage = R.string.permissionMessageNew;
        } else {
            permissionMessage = R.string.permissionMessage;

        }
        new AlertDialog.Builder(this).setTitle(R.string.permissionTitle).setMessage(permissionMessage)
                .setCancelable(false)
                .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining closes the intro without calling completeIntroAndOpenWeb, so
                        // isFirst is not written.
                        finish();
                    }
                }).setPositiveButton("예", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // 권한 체크
                        String[] permissions;
                        // From API 33 the notification and media-image permissions replace
                        // external storage, and from API 30 READ_PHONE_NUMBERS replaces
                        // READ_PHONE_STATE. Every branch builds exactly three entries.
                        if(Build.VERSION.SDK_INT >= 33){
                            if(Build.VERSION.SDK_INT >= 30){
                                permissions = new String[3];
                                permissions[0] = "android.permission.POST_NOTIFICATIONS";
                                permissions[1] = "android.permission.READ_MEDIA_IMAGES";
                                permissions[2] = "android.permission.READ_PHONE_NUMBERS";
                            }else{
                                permissions = new String[3];
                                permissions[0] = "android.permission.POST_NOTIFICATIONS";
                                permissions[1] = "android.permission.READ_MEDIA_IMAGES";
                                permissions[2] = "android.permission.READ_PHONE_STATE";
                            }
                        } else {
                            if(Build.VERSION.SDK_INT >= 30){
                                permissions = new String[3];
                                permissions[0] = "android.permission.READ_EXTERNAL_STORAGE"; //파일 읽기용
                                permissions[1] = "android.permission.WRITE_EXTERNAL_STORAGE"; //파일 쓰기용
                                permissions[2] = "android.permission.READ_PHONE_NUMBERS";
                            }else{
                                permissions = new String[3];
                                permissions[0] = "android.permission.READ_EXTERNAL_STORAGE"; //파일 읽기용
                                permissions[1] = "android.permission.WRITE_EXTERNAL_STORAGE"; //파일 쓰기용
                                permissions[2] = "android.permission.READ_PHONE_STATE";
                            }
                        }

                        // 권한 체크
                        requestMissingPermissions(permissions);
                    }
                }).show();
    }

    public void completeIntroAndOpenWeb() {
        // commit writes synchronously, so the flag is stored before the web activity starts.
        // SINGLE_TOP reuses an SRWebActivity already on top, and finish removes the intro from the
        // back stack.
        SharedPreferences preferences = getSharedPreferences("TALLADEX", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("isFirst", "N");
        editor.commit();

        Intent newIntent = new Intent(SRIntroActivity.this, SRWebActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(newIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 권한 요청 안내 다이얼로그
        showPermissionDialog();

        // 슬라이드
        addSlide(IntroSlideFactory.createSlide(
                R.layout.intro_layout,
                false,
                R.drawable.slide1_image,
                getString(R.string.slide1Title),
                getString(R.string.slide1Desc)));
        addSlide(IntroSlideFactory.createSlide(
                R.layout.intro_layout,
                false,
                R.drawable.slide2_image,
                getString(R.string.slide2Title),
                getString(R.string.slide2Desc)));
        addSlide(IntroSlideFactory.createSlide(
                R.layout.intro_layout,
                false,
                R.drawable.slide3_image,
                getString(R.string.slide3Title),
                getString(R.string.slide3Desc)));
        addSlide(IntroSlideFactory.createSlide(
                R.layout.intro_layout,
                true,
                R.drawable.slide4_image,
                getString(R.string.slide4Title),
                ""));

        // 인트로 버튼
        setSkipText("건너뛰기"); // 건너뛰기
        setDoneText("SRT예매"); // SRT예매

        // 뒤로 가기 버튼 표시
        setBackButtonVisibilityWithDone(true);

        //인디케이터 색상
        setIndicatorColor(getColor(R.color.selectedIndicator), getColor(R.color.unselectedIndicator));
    }


    @Override
    public void onDonePressed(Fragment currentFragment) {
        // The superclass handling runs first; both Done and Skip then finish the intro the same
        // way.
        super.onDonePressed(currentFragment);
        completeIntroAndOpenWeb();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        completeIntroAndOpenWeb();
    }

    // 권한 허용 요청 메소드
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantCnt counts granted entries. Each denial overwrites isResult, so it reflects only
        // the last denied entry, and a denied READ_PHONE_NUMBERS on API 30+ counts as acceptable.
        boolean isResult = false;

        int grantCnt = 0;

        if (requestCode == 1) {
            isResult = true;
            for (int i=0; i<permissions.length; i++) {
                Logger.info("permission  " + permissions[i]);
                Logger.info("results : " + grantResults[i]);

                // Example on API 30: results granted, granted, denied READ_PHONE_NUMBERS give
                // grantCnt 2 and isResult true, so no dialog is shown. If a storage permission
                // were denied last instead, isResult would be false and the dialog would appear.
                if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Logger.info("onRequestPermissionsResult - " + permissions[i] + " : 권한 허용");
                    grantCnt++;
                } else {
                    // 11버전은 전화번호권한 체크 안함.
                    if (Build.VERSION.SDK_INT >= 30 && "android.permission.READ_PHONE_NUMBERS".equals(permissions[i])) {
                        isResult = true;
                    } else {
                        isResult = false;
                    }
                }
            }

            Logger.error("isResult : " + isResult);
            Logger.error("grantCnt : " + grantCnt);

            // The settings dialog appears when nothing was granted or when the last denial is not
            // exempt.
            if (grantCnt <= 0 || !isResult)
            {
                new AlertDialog.Builder(this).setTitle("안내").setMessage("해당 기능을 사용하기 위해서는 시스템 권한이 필요합니다.\n설정창으로 이동하여 권한을 허용 하시겠습니까?")
                        .setCancelable(false)
                        .setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Closing finishes the intro without recording isFirst.
                                finish();
                            }
                        }).setPositiveButton("이동", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 어플리케이션 설정 화면으로 이동
                                openAppSettings();
                            }
                        }).create().show();
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // 설정 화면에서 돌아오면 다시 권한 체크
        if(returnedFromSettings) {
            // Checks the accumulated pending list again after returning from settings. The flag is
            // cleared afterward, so later resumes skip this.
            requestMissingPermissions((String[])pendingPermissions.toArray(new String[pendingPermissions.size()]));
            returnedFromSettings = false;
        }
    }
}

/*
 * Fills an Android expandable list with authenticator entries grouped under header strings. Each
 * header names a group, and the map entry under that header supplies the AuthenticatorInfo array
 * shown as the group's children. Group rows are check boxes. A click collapses or expands the
 * group on AsmListActivity.expListView and records the checked state in the static checkGroups
 * map, which getCheckedGroupPositions later turns into one-based position strings. Child rows show
 * an icon from loadBitmap and a text built from the AAID and the name of the verification flag.
 */
package com.priretec.fido.client.asm.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priretec.fido.uaf.protocol.AuthenticatorInfo;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AesCrypter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class AsmListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private ArrayList<String> _listDataHeader;
    private HashMap<String, AuthenticatorInfo[]> _listDataChild;
    /**
     * Static, so the checked state outlives any one adapter and getCheckedGroupPositions can read
     * it without an instance. Keys are zero-based group positions, and a group never clicked has
     * no entry.
     */
    public static HashMap<Integer, Boolean> checkGroups = new HashMap<>();

    public AsmListAdapter(Context context, ArrayList<String> listDataHeader, HashMap<String, AuthenticatorInfo[]> listChildData) {
        _context = context;
        _listDataHeader = listDataHeader;
        _listDataChild = listChildData;
    }

    /**
     * Nulls the context, so getChildView, getGroupView and loadBitmap must not run afterwards. The
     * list and map are cleared in place, which also empties the caller's own objects and leaves
     * getGroupCount at zero.
     */
    public void release() {
        _context = null;
        _listDataHeader.clear();
        _listDataChild.clear();
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Finds the header for the group, then indexes the array stored under it. A header without
        // a map entry makes this throw NullPointerException.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))[childPosititon];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        View row = convertView;
        // A new row is inflated only when the list offers no recycled view; a recycled row is
        // refilled below.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(AesCrypter.unscramble(""));
            row= inflater.inflate(RaonUtil.getResourceID(AesCrypter.unscramble(""), AesCrypter.unscramble(""), this._context), null);
        }
        AuthenticatorInfo child = (AuthenticatorInfo)getChild(groupPosition, childPosition);
        ImageView imgIcon = (ImageView) row.findViewById(RaonUtil.getResourceID(AesCrypter.unscramble(""), AesCrypter.unscramble(""), this._context));
        imgIcon.setImageBitmap(loadBitmap(child.getIcon()));
        TextView childTextView = (TextView) row.findViewById(RaonUtil.getResourceID(AesCrypter.unscramble(""), AesCrypter.unscramble(""), this._context));
        // Joins the AAID, an unscrambled separator, the display name of the user verification
        // value and a closing unscrambled string.
        childTextView.setText(new StringBuilder().insert(0, child.getAaid())
                                               .append(AesCrypter.unscramble(""))
                                               .append(getFlagName(child.getUserVerification()))
                                               .append(AesCrypter.unscramble("")).toString());
        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same header-to-array lookup as getChild and returns the array length.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(AesCrypter.unscramble(""));
            convertView = infalInflater.inflate(RaonUtil.getResourceID(AesCrypter.unscramble(""), AesCrypter.unscramble(""), this._context), null);
        }
        CheckBox lblListHeader = (CheckBox) convertView.findViewById(RaonUtil.getResourceID(AesCrypter.unscramble(""), AesCrypter.unscramble(""), this._context));
        // Typeface, text and listener are set on every bind because a recycled view still carries
        // the values of the group it showed before.
        lblListHeader.setTypeface(null, Typeface.BOLD_ITALIC);
        lblListHeader.setText(headerTitle);
        // The listener captures this groupPosition, and a fresh one replaces any earlier listener
        // on each bind, so clicks act on the group now shown. Checking collapses the group and
        // records true; unchecking expands it and records false.
        lblListHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox)v;
                if (checkBox.isChecked())  {
                    AsmListActivity.expListView.collapseGroup(groupPosition);
                    checkGroups.put(groupPosition, true);
                } else {
                    AsmListActivity.expListView.expandGroup(groupPosition);
                    checkGroups.put(groupPosition, false);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public Bitmap loadBitmap(String icon) {
        try {
            // A string with a comma is treated as a data URI, and only the text after the first
            // comma is Base64-decoded. For "prefix,payload" only "payload" is decoded.
            if (icon != null && icon.indexOf(',') != -1) {
                int startPos = icon.indexOf(',')+1;
                byte[] imageAsBytes = Base64.decode(icon.substring(startPos), Base64.DEFAULT);

                return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            } else {
                // Otherwise, including when the icon is null, one fixed asset is read whole, with
                // the buffer sized from available(). BitmapFactory returns null if the bytes are
                // not an image.
                InputStream is = _context.getAssets().open(AesCrypter.unscramble(""));
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Walks positions 0 to AsmListActivity.uiheaders minus one and keeps those whose recorded
     * value is true, adding one to each. For example, groups 0 and 2 checked give {"1", "3"}.
     * Positions never clicked, or last unchecked, are left out.
     */
    static String[] getCheckedGroupPositions() {
        ArrayList<String> ar = new ArrayList<String>();
        for(int i = 0; i<AsmListActivity.uiheaders; i++) {
            if(checkGroups.containsKey(i) && checkGroups.get(i)) {
                ar.add("" + String.valueOf(i+1));
            }
        }
        String[] arr = new String[ar.size()];

        return ar.toArray(arr);
    }

    // Maps a single user verification bit flag to its display name
    String getFlagName(int flag) {
        // This is the default for any value the switch does not name: the number between an
        // unscrambled prefix and suffix. A combined value such as 3 therefore keeps its numeric
        // form.
        String strFlag = new StringBuilder().insert(0, AesCrypter.unscramble(""))
                                            .append(flag)
                                            .append(AesCrypter.unscramble(""))
                                            .toString();
        // Only single powers of two from 1 to 1024 have a case, and each one replaces the default.
        switch(flag) {
            case 1: {
                strFlag = AesCrypter.unscramble("");
                break;
            }
            case 2: {
                strFlag = "";
                break;
            }
            case 4: {
                strFlag = AesCrypter.unscramble("");
                break;
            }
            case 8: {
                strFlag = AesCrypter.unscramble("");
                break;
            }
            case 16: {
                strFlag = AesCrypter.unscramble("");
                break;
            }
            case 32: {
                strFlag = AesCrypter.unscramble("");
                break;
            }
            case 64: {
                strFlag = AesCrypter.unscramble("");
                break;
            }
            case 128: {
                strFlag = AesCrypter.unscramble("");
                break;
            }
            case 256: {
                strFlag = AesCrypter.unscramble("");
                break;
            }
            case 512: {
                strFlag = AesCrypter.unscramble("");
                break;
            }
            case 1024: {
                strFlag = AesCrypter.unscramble("");
                break;
            }
        }
        return strFlag;
    }
}

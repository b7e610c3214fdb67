/*
 * Registers a PhoneStateListener on creation and removes it in onDestroy. Ringing clears
 * callStartTime and off-hook records the current time. On idle, if the number is nonempty, not
 * opted out through its "never_show_" preference, callStartTime is nonzero and the daily cap
 * allows, the call log is read on a worker thread. The newest log row for that number, the contact
 * id and a fallback contact name are then sent to CallLogManagerActivity.
 */
package com.talterel.clean.booster.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.talterel.clean.booster.activity.CallLogManagerActivity;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.util.AnalyticsEvents;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.PrefHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

public class ListenerCallService extends Service {

	/**
	 * Assigned in onCreate and read by the listener and the call-log thread.
	 */
	private Context context;
	/**
	 * 0 means no off-hook state since the last ringing. For example, a call that rings and is
	 * never answered goes idle with 0 and shows nothing, while an answered call leaves a nonzero
	 * time.
	 */
	private long callStartTime;
	/**
	 * Kept so onDestroy can unregister the same listener instance.
	 */
	private PhoneStateListener callStateListener;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		listenCallState();
		context = this;
		try {
			MobclickAgent.onResume(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			MobclickAgent.onPause(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
	}


	private void listenCallState() {
		DebugLog.logError("ListenerCallService", "listenerCall");
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);  
        tm.listen(callStateListener = new PhoneStateListener() {  
        	@Override  
        	public void onCallStateChanged(int state, String incomingNumber) {  
        		// Any exception in the callback is caught and printed, so one failing call does
        		// not propagate out of the telephony callback.
        		try {
        			super.onCallStateChanged(state, incomingNumber);  

        			if(state == TelephonyManager.CALL_STATE_RINGING) {  
        				DebugLog.logError("ListenerCallService", "CALL_STATE_RINGING");  
        				callStartTime = 0;
        			}else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {   
        				DebugLog.logError("ListenerCallService", "CALL_STATE_OFFHOOK");  
        				callStartTime = System.currentTimeMillis();
        			}else if(TelephonyManager.CALL_STATE_IDLE == state) {  
        				DebugLog.logError("ListenerCallService", "CALL_STATE_IDLE"+": "+incomingNumber);  
        				// The idle callback can carry an empty number; without a number there is
        				// nothing to look up.
        				if (!TextUtils.isEmpty(incomingNumber)) {
        					// A per-number opt-out: when "never_show_" plus the number is true,
        					// that number is skipped.
        					if(!PrefHelper.getBooleanPref(context, "never_show_" + incomingNumber)){
        						if(callStartTime != 0 && shouldShowCallRemind(context)) {
            						queryCallLog(incomingNumber);        							
        						}
        					}
        				}
        			} 
        		}catch (Exception e) {
					e.printStackTrace();
				}
        	}  
        }, PhoneStateListener.LISTEN_CALL_STATE);  
	}

    /**
     * Same daily cap as elsewhere. A new date (yyyymmdd) resets the count, and the limit comes
     * from AdConfig.getCallState.
     */
    private boolean shouldShowCallRemind(Context context){
        boolean shouldShow = false;
        int day = PrefHelper.getIntPref(context, "call_remind_show_day");
        Calendar now = Calendar.getInstance();
        int currentDay = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100
                + now.get(Calendar.DATE);
        if(day != currentDay){
            PrefHelper.putIntPref(context, "call_remind_show_day", currentDay);
            PrefHelper.putIntPref(context, "call_remind_show_count", 0);
        }

        int count = PrefHelper.getIntPrefOrDefault(context, "call_remind_show_count", 0);
        // AdConfig.getCallState serves as the daily show limit.
        if (count < AdConfig.getCallState(context)) {
            shouldShow = true;
        }
        return shouldShow;
    }

	private void queryCallLog(final String phoneNum){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits one second before reading the call log; an interruption is only
					// printed and the query still runs.
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				ContentResolver resolver = getContentResolver();
				// Matches the exact NUMBER. The default call-log sort order is newest first, so
				// moveToFirst reads the most recent call.
				Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls._ID}, CallLog.Calls.NUMBER+"=?", new String[]{phoneNum}, CallLog.Calls.DEFAULT_SORT_ORDER);
				if(cursor != null && cursor.getCount() > 0){
					if(cursor.moveToFirst()){
						String name = cursor.getString(0);
						int type = Integer.parseInt(cursor.getString(1));
						int duration = Integer.parseInt(cursor.getString(2));
						String id = cursor.getString(4);
						long contactId = getContactId(phoneNum);
						// CACHED_NAME may be empty; in that case the contacts lookup is tried, and
						// it returns null when there is no match.
						if(TextUtils.isEmpty(name)){
							name = getContactName(phoneNum);
						}

						DebugLog.logInfo("ListenerCallService", "name="+name);
						DebugLog.logInfo("ListenerCallService", "type="+type);
						DebugLog.logInfo("ListenerCallService", "duration="+duration);
						DebugLog.logInfo("ListenerCallService", "id="+id);
						DebugLog.logInfo("ListenerCallService", "contactId="+contactId);

						// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
						// service context, not from an activity.
						Intent intent = new Intent(context, CallLogManagerActivity.class);
						intent.putExtra("phoneNum", phoneNum);
						intent.putExtra("name", name);
						intent.putExtra("type", type);
						intent.putExtra("duration", duration);
						intent.putExtra("id", id);
						intent.putExtra("contactId", contactId);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

                        AnalyticsEvents.logEvent(AnalyticsEvents.eventNotifyCall);
					}
				}
				// The cursor is closed whether or not a row was found.
				if(cursor != null){
					cursor.close();
				}
			}
		}).start();
	}

	/**
	 * Queries the phone-lookup filter URI for the number and returns contact_id from the first
	 * row, or 0 when nothing matches.
	 */
	public long getContactId(String phoneNum){
		long contactId = 0;
		Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/" + phoneNum);
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
		}
		if(cursor != null){
			cursor.close();
		}
		return contactId;
	}
	
	/**
	 * Queries phone data rows whose NUMBER equals the given string exactly and returns the first
	 * DISPLAY_NAME, or null when there is none.
	 */
	public String getContactName(String phoneNum){
		String name = null;
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
		Cursor cursor = getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
						projection, ContactsContract.CommonDataKinds.Phone.NUMBER+" = ?", new String[]{phoneNum}, null);
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			name  = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		}
		if(cursor != null){
			cursor.close();
		}
		return name;
	}
}

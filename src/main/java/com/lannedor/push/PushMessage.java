/*
 * Parcelable holder for one push message parsed from the server's XML. It carries what to run
 * (command, target), how to show it, and expiry and trigger times in epoch milliseconds. It
 * travels inside intents between receivers and apps, so writeToParcel and CREATOR must write and
 * read the fields in exactly the same order.
 */
package com.lannedor.push;

import android.os.Parcel;
import android.os.Parcelable;

public class PushMessage implements Parcelable {
	public String id;
	public String app;
	public String command;
	public String target;
	public String altTarget;
	public String title;
	public String subtitle;
	public String icon;
	public String desc;
	/**
	 * Long.MAX_VALUE when parseMessage found no usable expiry.
	 */
	public long expireDate;
	/**
	 * A value of 0 or less, or a past time, runs the message at once; a future time is scheduled
	 * with an alarm.
	 */
	public long triggerDate;
	public boolean forceShow;
	public boolean showDialog;
	public long triggerDuration;
	/**
	 * One of the SHOWTYPE_ constants; it stays SHOWTYPE_NOTIFICATION (0) when not set.
	 */
	public int showType;
	public int iconResourceId;
	public int smallIconResourceId;

	public static final int SHOWTYPE_NOTIFICATION = 0;
	public static final int SHOWTYPE_INBOX = 1;

	@Override
	public String toString() {
		StringBuilder sbr = new StringBuilder();
		sbr.append("id=").append(id);
		sbr.append("command=").append(command);
		sbr.append(" target=").append(target);
		sbr.append(" title=").append(title);
		return sbr.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeString(id);
		out.writeString(app);
		out.writeString(command);
		out.writeString(target);
		out.writeString(altTarget);
		out.writeString(title);
		out.writeString(subtitle);
		out.writeString(icon);
		out.writeLong(expireDate);
		out.writeLong(triggerDate);
		out.writeString(desc);
		// The two flags travel as one boolean array, so the reader must allocate exactly two
		// elements to match.
		out.writeBooleanArray(new boolean[] { forceShow, showDialog });
		out.writeLong(triggerDuration);
		out.writeInt(showType);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public final PushMessage createFromParcel(Parcel in) {
			PushMessage msg = new PushMessage();
			msg.id = in.readString();
			msg.app = in.readString();
			msg.command = in.readString();
			msg.target = in.readString();
			msg.altTarget = in.readString();
			msg.title = in.readString();
			msg.subtitle = in.readString();
			msg.icon = in.readString();
			msg.expireDate = in.readLong();
			msg.triggerDate = in.readLong();
			msg.desc = in.readString();
			boolean[] arr = new boolean[2];
			in.readBooleanArray(arr);
			msg.forceShow = arr[0];
			msg.showDialog = arr[1];
			msg.triggerDuration = in.readLong();
			msg.showType = in.readInt();
			return msg;
		}

		public final PushMessage[] newArray(int size) {
			return new PushMessage[size];
		}
	};
}

/*
 * Relays tunnel byte counts from one shared instance to whichever OnStatistics listener is
 * currently assigned to the public field.
 */
package com.jaltemex.common;

import android.content.Context;

/**
 * Forwards byte counts to onStatistics while a screen has set it.
 */
public class Statistic {
	private Context mContext;
    private static Statistic sInstance;
    public OnStatistics onStatistics;

    public static synchronized Statistic getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Statistic(context.getApplicationContext());
        }

        return sInstance;
    }
  public Statistic(Context mContext){
	  this.mContext=mContext;
  }
public  void setByte_in(long byte_in) {
    System.out.println("Set Byte "+byte_in);
    // Zero counts are dropped, and so is any count that arrives while no listener is set; nothing
    // is buffered for a listener assigned later.
    if(byte_in!=0 && onStatistics!=null)
	   this.onStatistics.onByteIn(byte_in);
}
public  void setByte_out(long byte_out) {
   if(byte_out!=0 && onStatistics!=null)
	   this.onStatistics.onByteOut(byte_out);
}

public interface OnStatistics{
	void onByteIn(long streamByteIn);
	void onByteOut(long streamByteOut);
}
}// end class

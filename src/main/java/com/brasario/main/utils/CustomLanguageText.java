/*
 * Builds user-facing strings from Android string resources and orders the parts by the device's
 * default locale. Most methods first build a default order, usually label, space, value, and then
 * replace it with a reordered form when the default language is Japanese, or when the language is
 * Arabic and the country is Egypt. A lazily created shared object is reached through getInstance,
 * and clearInstance drops it so the next call creates a new one. The date and time helpers split
 * input on commas and reverse words through GHUtils, but only under Japanese.
 */
package com.brasario.main.utils;

import android.content.Context;

import com.brasario.main.R;

import java.util.Locale;

public class CustomLanguageText 
{
	/**
	 * Null until the first getInstance call, and null again after clearInstance.
	 */
	public static CustomLanguageText instance = null; 
	
	public static CustomLanguageText getInstance()
	{
		if(instance == null)
		{
			instance = new CustomLanguageText();
		}		
		return instance;
	}
	
	public static void clearInstance()
	{
		instance = null;
	}
	
	
	/**
	 * By default the label comes before the count, so a group of 5 gives the members string, a
	 * space, then 5. Under Japanese the count comes first, with no space.
	 */
	public String getMembersToShow(int iGroupSize,Context con)
	{
        Locale current = Locale.getDefault();
        
		String sTxtToshow = con.getString(R.string.members) + " " + iGroupSize;
        
        // Only the language code is compared, so Japanese matches for any country.
        if(current.getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage()))
        {
        	sTxtToshow = iGroupSize + con.getString(R.string.members);
        }
        return sTxtToshow;
	}
	
	/**
	 * iId is a string resource id. By default that text is followed by a space and the username.
	 */
	public String notificationText(String username,Context con,int iId)
	{
		   Locale current = Locale.getDefault();
		   String result = con.getString(iId) + " " + username;
		   // The Japanese check runs first and joins the name and text with no space. Arabic in
		   // Egypt also puts the name first, but with a space.
		   if(current.getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage()))
		   {
			   result = username + con.getString(iId);
		   }
		   else if(current.getLanguage().equalsIgnoreCase("ar") && current.getCountry().equalsIgnoreCase("EG"))
		   {
			   result = username + " " + con.getString(iId);
		   }
		   return result;		   
	}	
	
	public String getNotificationTextForNewMessages(Context con,int iMessageCount,String sUsername)
	{
		Locale current = Locale.getDefault();
		String sMsg = "";
		// Default order: youreceived, count, messagefrom, name, joined by spaces. A count of 3
		// from X gives "youreceived 3 messagefrom X" as resource texts.
		sMsg = con.getResources().getString(R.string.youreceived) + " " +iMessageCount
				+ " " + con.getResources().getString(R.string.messagefrom) + " " + sUsername;
		if(current.getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage()))
		{
			// Japanese order is name, messagefrom, count, messages, with no spaces. The messages
			// resource is used only in this branch.
			sMsg = sUsername +con.getResources().getString(R.string.messagefrom) + iMessageCount+con.getResources().getString(R.string.messages);
		}
		
	   return sMsg;
	}
	
	public String getInAppProductStringForPoints(Context con,int sPrice)
	{
		// sPrice is an int point count placed between the buy and points texts.
		String sAppProduct = con.getString(R.string.buy) + " " + sPrice + " " + con.getString(R.string.points);
		Locale current = Locale.getDefault();
		if(current.getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage()))
		{
			// Japanese uses the single buypoints resource after the number instead of the two
			// separate words.
			sAppProduct = sPrice + " " + con.getString(R.string.buypoints);
		}
		return sAppProduct;
	}
    
    public String getMessageMorePeople(Context con,int iPeopleCount)
    {
    	// Default order: message_c, count, morepeople. Under Japanese the count moves to the front
    	// and the spaces are dropped.
    	String sMessageText = con.getString(R.string.message_c) + " " + iPeopleCount + 
				" " + con.getString(R.string.morepeople);
    	
    	Locale current = Locale.getDefault();
    	if(current.getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage()))
    	{
    		sMessageText = iPeopleCount + con.getString(R.string.message_c) + con.getString(R.string.morepeople);
    	}
    	return sMessageText;
    }
    
    public String getTextToAcceptFriend(Context con,String sFriendName)
    {
    	Locale current = Locale.getDefault();
    	String sText = "";
    	// Only Arabic with country Egypt takes this branch; Arabic in other countries falls
    	// through to the default order. The question mark leads in this branch and trails in the
    	// default one.
    	if(current.getLanguage().equalsIgnoreCase("ar") && current.getCountry().equalsIgnoreCase("EG"))
    	{
    		sText = "?" + con.getString(R.string.asfriend) + " " + sFriendName + " " + con.getString(R.string.accept);
    	}
    	else
    	{
    	   sText = con.getString(R.string.accept)+ " " + sFriendName + " " +
                 con.getString(R.string.asfriend)+ "?";
    	}
    	return sText;
    }
    
    public String morePointNow(Context con,int iPointAwareded)
    {
    	Locale current = Locale.getDefault();
    	String sText = "";
    	// The Arabic-Egypt branch reverses the whole sequence, so enjoy is on the first line and
    	// youhave comes last.
    	if(current.getLanguage().equalsIgnoreCase("ar") && current.getCountry().equalsIgnoreCase("EG"))
    	{
    		sText = con.getString(R.string.enjoy) + "\n" + con.getString(R.string.morepoints) + 
    	               " " + iPointAwareded + " " + con.getString(R.string.youhave);
    	}
    	else
    	{
    		sText = con.getString(R.string.youhave) + " " + iPointAwareded + " " + con.getString(R.string.morepoints) +
  	               "\n" + con.getString(R.string.enjoy);
    	}
    	return sText;
    }
    
    /**
     * The float is concatenated with Java's float formatting, so 5 is shown as "5.0".
     */
    public String morePeopleNow(Context con,float iPointAwareded)
    {
    	Locale current = Locale.getDefault();
    	String sText = "";
    	if(current.getLanguage().equalsIgnoreCase("ar") && current.getCountry().equalsIgnoreCase("EG"))
    	{
    		sText = con.getString(R.string.enjoy) + "\n" + con.getString(R.string.morepeoplenow) +
    	               " " + iPointAwareded + " " + con.getString(R.string.youhave);
    	}
    	else
    	{
    		sText = con.getResources().getString(R.string.youhave) + " " + iPointAwareded + " " + con.getResources().getString(R.string.morepeoplenow) + 
  	               "\n" + con.getResources().getString(R.string.enjoy);
    	}
    	return sText;
    }
    
    public String wantsToBeYourFriend(Context con,String sFriendName)
    {
    	Locale current = Locale.getDefault();
    	String sText = "";
    	// In the Arabic-Egypt branch the resource text comes before the friend name; by default
    	// the name comes first.
    	if(current.getLanguage().equalsIgnoreCase("ar") && current.getCountry().equalsIgnoreCase("EG"))
    	{
    		sText = con.getString(R.string.wantstobefriend) + " " + sFriendName;
    	}
    	else
    	{
    		sText = sFriendName + " " + con.getResources().getString(R.string.wantstobefriend);
    	}
    	return sText;
    }
    
    public String isYourFriend(Context con,String sFriendName)
    {
    	Locale current = Locale.getDefault();
    	String sText = "";
    	if(current.getLanguage().equalsIgnoreCase("ar") && current.getCountry().equalsIgnoreCase("EG"))
    	{
    		sText = con.getString(R.string.isyourfriend) + " " + sFriendName;
    	}
    	else
    	{
    		sText = sFriendName + " " + con.getResources().getString(R.string.isyourfriend);
    	}
    	return sText;
    }
    
    public String haloFrom(Context con,String sLocation)
    {
    	Locale current = Locale.getDefault();
    	String sText = "";
    	// This method is the reverse of the friend methods: in the Arabic-Egypt branch the
    	// location comes first, and by default halofrom comes first.
    	if(current.getLanguage().equalsIgnoreCase("ar") && current.getCountry().equalsIgnoreCase("EG"))
    	{
    		sText = sLocation + " " + con.getString(R.string.halofrom);
    	}
    	else
    	{
    		sText = con.getResources().getString(R.string.halofrom) + " " + sLocation;
    	}
    	return sText;
    }
    
    // Japanese shows names with the word order reversed
    public String getUserNames(String sUsername)
    {
    	Locale current = Locale.getDefault();
    	String sTxtToshow = sUsername;
        
		if(current.getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage()))
		{
			sTxtToshow = GHUtils.getInstance().reverseWords(sUsername);
		}
		return sTxtToshow;
    }
    
    /**
     * The input is expected as "date,time". Under Japanese the result is the first part, the
     * suffix, a space, and then the second part with its words reversed.
     */
    public String getDateAndTime(String sDateAndTime,String strSuffix)
    {
    	Locale current = Locale.getDefault();
    	String sTxtToshow = sDateAndTime;
    	if(current.getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage()))
        {
    		datapart objDatapart = new datapart();
    		String datetime = sDateAndTime;
			String datesplit = ",";
			String myList[] = objDatapart.split(datetime , datesplit);
			// If the split gives fewer than two parts, the array access throws, the trace is
			// printed, and the unchanged input is returned.
			try
			{
				sTxtToshow =  myList[0] + strSuffix + " " + GHUtils.getInstance().reverseWords(myList[1]);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
    	return sTxtToshow;
    }
    
    public String getTime(String sTime)
    {
    	Locale current = Locale.getDefault();
    	String sTxtToshow = sTime;
    	if(current.getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage()))
        {
    		// Under Japanese the words of the time string are reversed; other languages get it
    		// back unchanged.
    		sTxtToshow = GHUtils.getInstance().reverseWords(sTime);
        }
    	return sTxtToshow;
    }
    
    public String getDate(String sDate,String strSuffix)
    {
    	Locale current = Locale.getDefault();
    	String sTxtToshow = sDate;
    	if(current.getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage()))
        {
    		datapart objDatapart = new datapart();
    		String datetime = sDate;
			String datesplit = ",";
			String myList[] = objDatapart.split(datetime , datesplit);
			try
			{
				// Unlike getDateAndTime, the second part is appended as it is, with no space and
				// no word reversal.
				sTxtToshow =  myList[0] + strSuffix + myList[1];
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
        }
    	return sTxtToshow;
    }
}

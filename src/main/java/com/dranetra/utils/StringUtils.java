package com.dranetra.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	private static final String EMAIL_PATTERN = "([\\.\\w+-]+)@([\\.\\w-]+)\\.([\\.\\w-]+)";
	/****
	 * Method to check correct format of email address
	 * 
	 * @param email
	 * @return true if format matches
	 */
	public static boolean checkEmailFormat(String email){
		
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		// matches() requires the whole string to fit; a null email throws.
		Matcher matcher = pattern.matcher(email);
		if(matcher.matches()){
			return true;
		}
		return false;
	}
	
	

}

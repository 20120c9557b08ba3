/*
 * Maps a 1-based month and a day of the month to a zodiac sign name through one chain of
 * date-range tests, with no shared state.
 */
package com.bravario.android.util;

public class Zodiac {

	public static String getZodiac(int dayOfMonth, int monthOfYear) {
		// Stays empty when the month is outside 1 to 12, because then no branch matches.
		String zodiac = "";
		
		 // Literals 01 to 07 are octal but equal their decimal values.
		 if ((monthOfYear == 01 && dayOfMonth <= 20) || (monthOfYear == 12 && dayOfMonth >= 22)) {
			 zodiac = "Capricorn";
		 } else if ((monthOfYear == 01) || (monthOfYear == 02 && dayOfMonth <= 19))  {
	        zodiac = "Aquarius";
	    } else if ((monthOfYear == 02) || (monthOfYear == 03 && dayOfMonth <= 20)) {
	        zodiac = "Pisces";
	    } else if ((monthOfYear == 03) || (monthOfYear == 04 && dayOfMonth <= 19)){
	        zodiac = "Aries";
	    } else if ((monthOfYear == 04) || (monthOfYear == 05 && dayOfMonth <= 21)){
	        zodiac = "Taurus";
	    } else if ((monthOfYear == 05) || (monthOfYear == 06 && dayOfMonth <= 21)){
	        zodiac = "Gemini";
	    } else if ((monthOfYear == 06) || (monthOfYear == 07 && dayOfMonth <= 23)){
	        zodiac = "Cancer";
	    } else if ((monthOfYear == 07) || (monthOfYear == 8 && dayOfMonth <= 23)){
	        zodiac = "Leo";
	    } else if ((monthOfYear == 8) || (monthOfYear == 9 && dayOfMonth <= 23)){
	        zodiac = "Virgo";
	    } else if ((monthOfYear == 9) || (monthOfYear == 10 && dayOfMonth <= 23)){
	        zodiac = "Libra";
	    } else if ((monthOfYear == 10) || (monthOfYear == 11 && dayOfMonth <= 22)){
	        zodiac = "Scorpio";
	    } else if (monthOfYear == 11 || monthOfYear == 12) {
	        zodiac = "Sagittarius";
	    }
		
		return zodiac;
	}
	
}

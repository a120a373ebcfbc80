/*
 * Shared base for modules whose data is a JSON list under the "Events" key: it counts that list,
 * inflates the item-list module view for the current orientation, and leaves the cache folder,
 * picture-header flag and cell view to subclasses. Its static elapsedTime turns a timestamp with a
 * numeric UTC offset into a localized "how long ago" label. It tries four patterns in turn and
 * returns an empty string when none matches.
 */
package com.brasavia.modules.datas;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.views.FCModuleItemListCellView;
import com.brasavia.modules.views.FCModuleView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public abstract class FCModuleDataItemList extends FCModuleData
{
	
	public abstract boolean hasPicHeader();
	
	public abstract String cache();
	
	//return the number of elements in the module data
	@Override
	public int elementCount() {
		int count = 0;
		try {
			// A missing or non-array "Events" value throws, and the count stays 0.
			count = datas().getJSONArray("Events").length();
		} catch (JSONException e) {
		}
		return count;
	}
	
	
	//abstracted method
	public abstract FCModuleItemListCellView generateCellView();
	
	@SuppressLint("SimpleDateFormat")
	public static String elapsedTime(String dateString) {
		boolean match_found = true;
		String result = "";
		int hour_timezone_diff = 0;
		
		// Patterns 1 and 2 have a millisecond group, so their offset sign and hours are groups 8
		// and 9; patterns 3 and 4 have none, so those are groups 7 and 8. Only the hour part of
		// the offset is applied.
		Matcher m = r8601_1.matcher(dateString);
		if(m.matches()) {
			hour_timezone_diff = (m.group(8).equals("-") ? -1 : 1) * Integer.parseInt(m.group(9));
		} else {
			m = r8601_2.matcher(dateString);
			if(m.matches()) {
				// The four-digit offset keeps its first two digits, e.g. "+0200" gives "02", so
				// the offset is +2 hours.
				hour_timezone_diff = (m.group(8).equals("-") ? -1 : 1) * Integer.parseInt(m.group(9).substring(0, 2));
			} else {
				m = r8601_3.matcher(dateString);
				if(m.matches()) {
					hour_timezone_diff = (m.group(7).equals("-") ? -1 : 1) * Integer.parseInt(m.group(8));
				} else {
					m = r8601_4.matcher(dateString);
					if(m.matches())	{
						hour_timezone_diff = (m.group(7).equals("-") ? -1 : 1) * Integer.parseInt(m.group(8).substring(0, 2));
					} else {
						match_found = false;
					}
				}
			}
		}
		if(match_found) {
			//convert the dateString
			int year = Integer.parseInt(m.group(1));
			int month = Integer.parseInt(m.group(2));
			int day = Integer.parseInt(m.group(3));
			int hour = Integer.parseInt(m.group(4));
			int minute = Integer.parseInt(m.group(5));
			int second = Integer.parseInt(m.group(6));
			
			// The offset hours are taken off the hour to give the time in UTC, so 10:47+0200
			// becomes 08:47 UTC. The lenient calendar rolls hours out of 0-23 into the next or
			// previous day.
			GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			// Clearing zeroes every field, including milliseconds, so only the parsed values
			// define the instant.
			date.clear();
			// Calendar months are zero-based, so April ("04") is set as 3.
			date.set(year, month-1, day, hour-hour_timezone_diff, minute, second);
			GregorianCalendar current = new GregorianCalendar();
			// Difference in whole seconds between now and the item's time; a time in the future
			// gives a negative value, which falls into the under-an-hour branch and shows the
			// single-minute text.
			long diffTime = (current.getTimeInMillis() - date.getTimeInMillis())/1000;
			if(diffTime < HOUR) {//less than 1h ago
				// Integer division: 150 seconds gives 150/60 = 2 and the plural minutes text,
				// while anything up to 119 seconds gives 1 and the single-minute text.
				if(diffTime/MINUTE<=1) {
					result = FCFoloBoxController.instance.appContext.getString(R.string.elapsed_time_minute);
				} else {
					result = String.format(FCFoloBoxController.instance.appContext.getString(R.string.elapsed_time_minutes), diffTime / MINUTE);
				}
			} else if(diffTime < DAY) {//less than 24 hours
				// Same rounding down: 7,500 seconds gives 7500/3600 = 2 hours, and up to 7,199
				// seconds shows the single-hour text.
				if(diffTime/HOUR<=1) {
					result = FCFoloBoxController.instance.appContext.getString(R.string.elapsed_time_hour);
				} else {
					result = String.format(FCFoloBoxController.instance.appContext.getString(R.string.elapsed_time_hours), diffTime / HOUR);
				}
			} else if (diffTime < WEEK){
				// From one day up to a week, the count runs to local midnight today rather than to
				// now, so calendar days are counted. For example, at 08:00 Wednesday an item from
				// 20:00 Monday is 28 hours before midnight, which gives 1 day.
				GregorianCalendar todayMidnight = new GregorianCalendar(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH), 0, 0);
				diffTime = (todayMidnight.getTimeInMillis() - date.getTimeInMillis())/1000;
				// 28 hours gives 28/24 = 1 and the single-day text; 50 hours gives 2 days.
				if(diffTime/DAY<=1) {
					result = FCFoloBoxController.instance.appContext.getString(R.string.elapsed_time_day);
				} else {
					result = String.format(FCFoloBoxController.instance.appContext.getString(R.string.elapsed_time_days), diffTime / DAY);
				}
			} else {
				// A week or older shows the item's date, in the default locale's date format,
				// inside the elapsed_time_date text.
				result = String.format(FCFoloBoxController.instance.appContext.getString(R.string.elapsed_time_date), DateFormat.getDateInstance().format(date.getTime()));
			}
		}
		return result;
	}
	
	/**
	 * The units are in seconds to match diffTime.
	 */
	private static final long MINUTE = 60;
	private static final long  HOUR   = MINUTE * 60;
	private static final long DAY    = HOUR * 24;
	private static final long WEEK  = DAY * 7;
	
	//e.g. 2012-04-17T10:47:00.000+02.:00
	static final Pattern r8601_1 = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{3})(\\+|-)(\\d{2})\\.:(\\d{2})");
	//e.g. 2012-04-17T10:47:00.000+0200
	static final Pattern r8601_2 = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{3})(\\+|-)(\\d{4})");
	//e.g. 2012-04-17T10:47:00+02.:00
	static final Pattern r8601_3 = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(\\+|-)(\\d{2})\\.:(\\d{2})");
	//e.g. 2012-04-17T10:47:00+0200
	static final Pattern r8601_4 = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(\\+|-)(\\d{4})");
	
	@Override
	public FCModuleView instantiateModuleView() {
		LayoutInflater inflater = FCFoloBoxController.instance.appContext.getLayoutInflater();
		// The inflated root must be an FCModuleView, or the cast throws ClassCastException.
		return FCFoloBoxController.instance.isLandscapeMode ? 
				(FCModuleView) inflater.inflate(R.layout.fcmodule_itemlist_landscape, null)
				:
				(FCModuleView) inflater.inflate(R.layout.fcmodule_itemlist, null);
	}
}

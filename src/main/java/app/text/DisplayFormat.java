package app.text;

import app.util.HtmlUtils;

import android.text.TextUtils;

import com.quasatro.core.entities.Qcm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public abstract class DisplayFormat
{
	/**
	 * Formats a millisecond duration as a GMT clock string, adding day and hour fields from their
	 * thresholds and the minute field above one minute; e.g. 90000 gives "01:30".
	 */
	public static String formatDuration(long duration)
	{
		// Exactly one minute, or one millisecond over, reads "60" rather than "01:00".
		if(duration==60*1000 || duration==60*1000+1)
			return "60";

		String pattern="";
		if(duration>=86400000)
			pattern+="'"+String.format("%02d",duration/86400000)+"':";

		if(duration>=3600000)
			pattern+="HH:";


		if(duration>60*1000)
			pattern+="mm:";

		pattern+="ss";
		final DateFormat dateFormat=new SimpleDateFormat(pattern);
		// GMT keeps the epoch-based Date from being shifted by the local offset.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(new Date(duration));
	}

	public static String getDisplayLabel(Qcm.QcmEntity entity){
		final String label=entity.getLabel();
		if(TextUtils.isEmpty(label))
			return label;

		// Only labels whose extras name the "html" text engine are turned into plain text.
		return Objects.equals(entity.getExtras().getString("quasatro_text_engine"),"html")?HtmlUtils.htmlToText(label):label;
	}
}

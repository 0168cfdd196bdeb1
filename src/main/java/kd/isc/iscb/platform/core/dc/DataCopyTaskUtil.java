package kd.isc.iscb.platform.core.dc;

import java.util.Calendar;
import java.util.Date;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

/** Schedules of timed work: the cron expression of a fixed interval. */
public class DataCopyTaskUtil {

    /** The span from the start time to now. */
    public static TimeSpan getTimeSpan(long start) {
        return new TimeSpan(new Date(start), new Date());
    }

    /**
     * The cron expression that fires every interval minutes, aligned on the span's start: under an
     * hour "s m/N * * * ?", whole hours "s m h/N * * ?", whole days "s m h * * ?".
     */
    public static String buildCron(String interval, TimeSpan span) {
        int minutes = D.i(interval);
        if (minutes <= 0) {
            throw new IscBizException("无效的时间间隔：" + interval);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(span == null || span.getStart() == null ? new Date() : span.getStart());
        int s = c.get(Calendar.SECOND);
        int m = c.get(Calendar.MINUTE);
        int h = c.get(Calendar.HOUR_OF_DAY);
        if (minutes < 60) {
            return s + " " + (m % minutes) + "/" + minutes + " * * * ?";
        }
        if (minutes % 1440 == 0) {
            return s + " " + m + " " + h + (minutes == 1440 ? " * * ?" : " 1/" + (minutes / 1440) + " * ?");
        }
        if (minutes % 60 == 0) {
            int hours = minutes / 60;
            return s + " " + m + " " + (h % hours) + "/" + hours + " * * ?";
        }
        throw new IscBizException("时间间隔（分钟）不足1小时，或为整小时、整天：" + interval);
    }
}

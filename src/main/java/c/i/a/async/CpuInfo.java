/*
 * Counts CPU entries by listing /sys/devices/system/cpu and keeping names that fully match "cpu"
 * plus one digit, such as cpu0 or cpu7; cpufreq and cpuidle do not match. TaskManager.configure
 * sizes its pool from this count.
 */
package c.i.a.async;

import android.annotation.TargetApi;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

@TargetApi(3)
public final class CpuInfo
{
    public static int countCpuCores()
    {
        try
        {
            class CpuFilter implements FileFilter
            {
                @Override
                public boolean accept(File pathname)
                {
                    if(Pattern.matches("cpu[0-9]", pathname.getName()))
                    {
                        return true;
                    }
                    return false;
                }
            }

            File dir = new File("/sys/devices/system/cpu");
            File[] files = dir.listFiles(new CpuFilter());
            if(files == null)
            {
                // listFiles returns null when the directory is missing or unreadable, and 3 is
                // returned in that case.
                return 3;
            }

            return files.length;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any exception, such as a SecurityException from listFiles, gives 1.
            return 1;
        }
    }
}

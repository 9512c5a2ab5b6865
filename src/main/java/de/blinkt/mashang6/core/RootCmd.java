/*
 * Hands one command to a su shell through its standard input, followed by exit, and reports
 * success from the shell's exit status.
 */
package de.blinkt.mashang6.core;

import android.util.Log;

import java.io.DataOutputStream;

public class RootCmd {
    /**
     * Runs a command in a root shell (su) and discards its output.
     *
     * @return true when the command ended with exit status 0; false when it failed or su can't be run
     */
    public static boolean execRootCmdSilent(String command) {
        Process process = null;
        try {
            process = new ProcessBuilder("su").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            // Closing standard input after exit lets the shell end even if the command tries to
            // read input.
            os.close();
            return process.waitFor() == 0;
        } catch (Exception e) {
            Log.d("RootCmd", "su: " + e.getMessage());
            return false;
        } finally {
            // destroy runs on every path, after the exit status has been read.
            if (process != null)
                process.destroy();
        }
    }
}

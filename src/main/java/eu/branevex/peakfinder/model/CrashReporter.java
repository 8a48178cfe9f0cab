/*
 * Uncaught-exception handler that turns the exception's stack trace into text and stores it with
 * the current time as a crash log through FileStorage, then ends the process with status 10. The
 * context is held weakly, so the handler does not keep it alive, and saving is skipped once it is
 * gone.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;
import android.util.Log;

import app.model.AppCrash;

import eu.branevex.peakfinder.session.FileStorage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Calendar;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
        private boolean handling = false;
        private WeakReference<Context> ctx;

        public CrashReporter(Context ctx) {
            this.ctx = new WeakReference<>(ctx);
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                // Only the first call reports; a call made while the flag is set returns at once,
                // without saving and without reaching System.exit.
                if(handling) return;
                handling = true;


                StringWriter errWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(errWriter);
                e.printStackTrace(printWriter);
                String stackTrace = errWriter.getBuffer().toString();

                e.printStackTrace();
                if(this.ctx.get() != null) {
                    AppCrash report = new AppCrash(Calendar.getInstance(), stackTrace);
                    FileStorage.CrashLogs.saveCrashLog(this.ctx.get(), report);
                }
            } catch (Throwable t2) {
                try {
                    Log.e("ExceptionHandler", "Error reporting crash", t2);
                }catch (Throwable ignored) {}
            }
            System.exit(10);
        }

    }

/*
 * Runs the app inside Robolectric as an interactive console program. main starts JUnit on this
 * class, and its single test opens the launch activity, then loops: settle the looper, print the
 * top activity with any dialog, toast, menu and permission prompt, read one command and act on it.
 * The stack list mirrors the back stack. settle opens each started intent, destroys finished
 * activities, and returns false once none are left, which ends the loop. show fills buttons from
 * the views it prints, so act can press only buttons seen on the last screen, matched by their
 * text.
 */
package com.dorvevex.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, not a test: runs the app under Robolectric as its host, with the console as its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private PermissionsRequest answeredRequest;
    private Toast shownToast;
    private final List<Button> buttons = new ArrayList<>();

    public static void main(String[] args) {
        // Both properties are set before JUnit starts, so they are in place when Robolectric and
        // the HTTPS client first read them; the trust store file lets HTTPS connections from the
        // app be verified.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("javax.net.ssl.trustStore", "stubs/appserver.p12");
        Result result = JUnitCore.runClasses(Start.class);
        // Failures are printed as stack traces and turned into exit code 1; a clean run exits with
        // 0.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // The launch intent resolves to the app's launcher activity, so the session begins where a
        // device would start the app.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (settle()) {
            show();
            String line = input.readLine();
            // End of input ends the session even while activities remain open.
            if (line == null) {
                break;
            }
            if (!act(line.trim())) {
                System.out.println("Nothing to do for: " + line);
            }
        }
    }

    private Activity top() {
        // Expects a non-empty stack; run calls show and act only after settle has returned true.
        return stack.get(stack.size() - 1).get();
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts, so a dismissed one is neither printed again
        // nor acted on.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private PermissionsRequest permissionRequest() {
        PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        // A request stays the last one recorded after it is answered, so comparing it by identity
        // with answeredRequest hides it until the app asks again.
        return request != answeredRequest ? request : null;
    }

    private Menu menu() {
        // A throwaway PopupMenu supplies an empty Menu for the top activity to inflate into; it is
        // rebuilt on each call, so it always matches the current top.
        Menu menu = new PopupMenu(top(), top().getWindow().getDecorView()).getMenu();
        top().onCreateOptionsMenu(menu);
        return menu;
    }

    private void open(Intent intent) throws Exception {
        // Requests for permissions also arrive as started intents; these are skipped, and the
        // request is answered through the prompt that show prints.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return;
        }
        // An intent with no component targets something outside the app, such as a VIEW link, so
        // it is only reported.
        if (intent.getComponent() == null) {
            System.out.println("Opened outside the app: " + intent.getAction() + " " + intent.getDataString());
            return;
        }
        // CLEAR_TASK tears down every open activity first, matching what the app gets when it
        // starts a screen as a fresh task.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            stack.forEach(controller -> controller.pause().stop().destroy());
            stack.clear();
        }
        // setup takes the activity through create, start and resume, and the intent is passed in
        // so the activity sees it as its own.
        stack.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
    }

    /** Runs the main looper while the app's threads work, opens what was started and closes what finished. */
    private boolean settle() throws Exception {
        // The loop ends only after five rounds in a row with no new start and no app thread
        // running, about 100 ms of quiet; any start or running thread resets the count to zero.
        for (int quiet = 0; quiet < 5; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // One intent is opened per round; further queued starts are picked up in later rounds,
            // since an opened intent keeps the count at zero.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                open(intent);
            }
            // Finished activities are torn down and dropped; destroy returns its controller, so
            // the non-null test only chains the teardown into the filter.
            stack.removeIf(controller -> controller.get().isFinishing() && controller.pause().stop().destroy() != null);
            // Threads created without a name get names like Thread-3, and any such thread is taken
            // as background work still running.
            boolean working = Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().matches("Thread-\\d+"));
            quiet = intent != null || working ? 0 : quiet + 1;
        }
        // An empty stack means the last activity has finished, which ends the session.
        return !stack.isEmpty();
    }

    private void show() {
        // Buttons are collected afresh for each screen, so act matches only what was just printed.
        buttons.clear();
        System.out.println("== " + top().getClass().getSimpleName());
        print(top().getWindow().getDecorView());
        if (dialog() != null) {
            System.out.println("-- dialog");
            print(dialog().getWindow().getDecorView());
        }
        // Each toast is printed once; only a different toast object prints again.
        if (ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        Menu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("-- menu: " + menu.getItem(i).getTitle());
        }
        if (permissionRequest() != null) {
            System.out.println("-- permission prompt (allow/deny): " + Arrays.toString(permissionRequest().requestedPermissions));
        }
        System.out.print("> ");
        System.out.flush();
    }

    private void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof Button) {
            // Inserting at index 0 reverses the print order, so when two buttons share a label,
            // act presses the one printed last, which is the dialog's when one is showing.
            buttons.add(0, (Button) view);
            CharSequence text = ((Button) view).getText();
            // A check box prints as [x] or [ ] before its label, and any other button prints as
            // its label in brackets.
            System.out.println(view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + text : "[" + text + "]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            // Only text views with non-empty text are printed.
            System.out.println(((TextView) view).getText());
        }
    }

    private boolean act(String line) {
        PermissionsRequest request = permissionRequest();
        // allow and deny take effect only while a prompt is pending; otherwise they fall through
        // to button and menu matching.
        if (request != null && (line.equals("allow") || line.equals("deny"))) {
            answeredRequest = request;
            int[] results = new int[request.requestedPermissions.length];
            if (line.equals("allow")) {
                // Allow grants the permissions in the shadow app and leaves the results at 0,
                // which equals PERMISSION_GRANTED; deny fills them with PERMISSION_DENIED.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            // The answer goes straight to the top activity, which re-checks its permissions from
            // there.
            top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (line.equals("back")) {
            if (dialog() != null) {
                // Back cancels a showing dialog before it reaches the activity.
                dialog().cancel();
            } else {
                top().onBackPressed();
            }
        } else if (line.equals("up")) {
            // up sends the home item id, the same as tapping the action bar's up arrow.
            shadowOf(top()).clickMenuItem(android.R.id.home);
        } else {
            // Labels match without regard to case, and buttons are tried before menu items.
            for (Button button : buttons) {
                if (button.getText().toString().equalsIgnoreCase(line)) {
                    button.performClick();
                    return true;
                }
            }
            Menu menu = menu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(line)) {
                    // The menu click's result is returned, so an item the activity does not handle
                    // prints the nothing-to-do message.
                    return shadowOf(top()).clickMenuItem(menu.getItem(i).getItemId());
                }
            }
            return false;
        }
        return true;
    }
}

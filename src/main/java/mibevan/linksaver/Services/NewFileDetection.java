/*
 * Runs as a started service that watches the clipboard and saves copied text as links. onCreate
 * posts the foreground notification on Android 8+, opens the database and builds a full-screen
 * overlay that is not yet attached; onStartCommand then registers one clipboard listener. When
 * text is copied, the listener either adds the overlay so the user can type a title, or inserts
 * the text untitled and sends the "com.linksaver.USER_ACTION" broadcast. The copied text waits in
 * clipText for the overlay's save button, and onTaskRemoved sets an alarm to start the service
 * again.
 */
package mibevan.linksaver.Services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mibevan.linksaver.MainActivity;
import mibevan.linksaver.R;
import mibevan.linksaver.Setting;
import mibevan.linksaver.data.LinkDatabase;

public class NewFileDetection extends Service {

    /**
     * Last text read from the clipboard; the listener sets it before adding the overlay and the
     * save button stores it with the typed title.
     */
    String clipText;
    View overlayView;
    WindowManager.LayoutParams overlayParams;
    WindowManager windowManager;
    LinkDatabase linkDatabase;
    MainActivity mainActivity;
    SharedPreferences prefs;
    Setting settings;
    ClipboardManager clipboardManager;

    private NotificationManager notificationManager;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;


    private void sendUserActionBroadcast(){
        Log.e("BC_","SENT");
        this.getApplicationContext().sendBroadcast(new Intent("com.linksaver.USER_ACTION"));
    }


    // builds the overlay that asks for a title when a new link is copied
    private void showOverlay(final Context context) {

        // Root of the overlay window: overriding dispatchKeyEvent lets the Back key remove the
        // overlay, since no activity is there to handle it.
        FrameLayout interceptorLayout = new FrameLayout(context) {


            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {

                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    Toast.makeText(context, "Back Pressed", Toast.LENGTH_SHORT).show();
                    windowManager.removeView(overlayView);
                    return true;
                }


                return super.dispatchKeyEvent(event);
            }
        };

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a non-null root attaches the layout to it and returns that root, so
        // overlayView is the FrameLayout and removing it removes the whole dialog.
        overlayView = inflater.inflate(R.layout.custom_dialog, interceptorLayout);

        int windowType;
        // Apps can add overlay windows only as TYPE_APPLICATION_OVERLAY from Android 8; TYPE_PHONE
        // serves older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        } else {

            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Full-screen and translucent; without FLAG_NOT_FOCUSABLE the window can take focus, which
        // the title field needs for typing and the Back handler needs to receive keys.
        overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,

                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        overlayParams.x = 0;
        overlayParams.y = 0;

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Listeners are wired now, but the view is added to the window only later, by the
        // clipboard listener.
        setupOverlay(overlayView);
    }

    /**
     * Wires the overlay's buttons and fills the link text from clipText; it runs again each time
     * the overlay is shown, so the text matches the latest copy.
     */
    private void setupOverlay(View view) {


        final TextView textView = view.findViewById(R.id.pop_save);
        LinearLayout closeOverLay = view.findViewById(R.id.dialog_close);
        final EditText editTitle = view.findViewById(R.id.edit_title);


        editTitle.setFocusableInTouchMode(true);
        editTitle.setFocusable(true);
        // Focus and the soft keyboard are requested so the title can be typed straight away.
        editTitle.requestFocus();
        InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editTitle, InputMethodManager.SHOW_IMPLICIT);


        LinearLayout always_Hide_Popup = view.findViewById(R.id.Turn_off_popup);
        always_Hide_Popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Writes "checked" as false; the clipboard listener reads it with default true, so
                // from then on copies are saved without the overlay.
                prefs = getSharedPreferences("sp_dialog", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("checked", false);
                editor.apply();
                windowManager.removeView(overlayView);
                editTitle.setText("");
                textView.setText("");

            }
        });


        LinearLayout set = view.findViewById(R.id.set);
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The check is on the untrimmed text, so a title of only spaces passes and is
                // stored trimmed to an empty string.
                if (!editTitle.getText().toString().equals("")) {
                    linkDatabase.insertLinkWithTitle(clipText, editTitle.getText().toString().trim());

                    Toast.makeText(getApplicationContext(), editTitle.getText().toString().trim(), Toast.LENGTH_SHORT).show();
                    windowManager.removeView(overlayView);
                    editTitle.setText("");
                    textView.setText("");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Context.getColor(int) exists only from API 23, hence the guard; older
                        // versions keep the previous color.
                        textView.setTextColor(getColor(R.color.color_Tab_UnSelected));
                    }

                }else {
                    editTitle.setError("Enter Some Title First!");
                    editTitle.setFocusable(true);
                }
            }


        });

         textView.setText(clipText);


        
        closeOverLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the fields leaves the overlay empty for the next time it is added.
                windowManager.removeView(overlayView);
                editTitle.setText("");
                textView.setText("");

            }
        });

    }

    /**
     * Builds the ongoing notification that startForeground needs; it uses notificationManager,
     * which onCreate sets just before calling it.
     */
    private Notification buildForegroundNotification() {

        // define the notification channel id
        String channelId = "foreground_channel_id_link_saver";

        // on Android 8.0 and higher, create the notification channel if it does not exist yet
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // only create the channel once
            if (notificationManager.getNotificationChannel(channelId) == null) {

                // create a new notification channel with the given id, name and importance, and disable vibration
                String channelDescription = getString(R.string.text_value_radio_notification);
                NotificationChannel channel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(false);

                // create the notification channel with the notification manager
                notificationManager.createNotificationChannel(channel);
            }
        }

        // create an intent to open the main activity of the app when the notification is clicked
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // contents on each build.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // the notification builder
        NotificationCompat.Builder notificationBuilder;

        // check if the SDK version is >= Android 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // create a notification builder with a notification channel
            notificationBuilder = new NotificationCompat.Builder(this, channelId);

        } else {

            // create a notification builder without a notification channel
            notificationBuilder = new NotificationCompat.Builder(this);

        }


                notificationBuilder.setContentTitle("SaveLink").setContentText("SaveLink service is running")
                .setSmallIcon(R.drawable.ic_linkicon)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setVisibility exists from Lollipop; VISIBILITY_PUBLIC shows the full content on the
            // lock screen.
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        return notificationBuilder.build();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning no binder means the service can only be started, not bound.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        mainActivity = new MainActivity();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The service runs in the foreground with the notification only on Android 8+; older
            // versions start it without one.
            startForeground(899129903, buildForegroundNotification());
        }

        if (getApplicationContext() != null) {
            linkDatabase = new LinkDatabase(getApplicationContext());
        }

        settings = new Setting();

        // Prepares the overlay and windowManager once, so the listener only has to add the view.
        showOverlay(this);

    }


    @Override
    public void onDestroy() {
        if (clipListener != null) {
            // Unregistering stops the clipboard from calling back into the destroyed service.
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);


        if (getApplicationContext() != null) {
            // The listener code below uses clipboardManager, so this lookup has to succeed before
            // it is registered.
            clipboardManager = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        }

        // A later start replaces the listener instead of adding a second one.
        if (clipListener != null) {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }
        // Keeping the listener in clipListener lets onDestroy and a later start remove this same
        // instance.
        clipboardManager.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {


                prefs = getSharedPreferences("sp_dialog", MODE_PRIVATE);
                // Default true: the overlay stays enabled until its turn-off button stores false.
                boolean checked = prefs.getBoolean("checked", true);


                // Nothing is copied, or the clip holds no text (an image or a URI): no link to keep.
                ClipData clip = clipboardManager.getPrimaryClip();
                // Only the first item of the clip is read.
                if (clip == null || clip.getItemAt(0).getText() == null) {
                    return;
                }
                ClipData.Item item = clip.getItemAt(0);
                clipText = item.getText().toString();


                Log.e("Check_Link", clipText);

                // The overlay opens only when MainActivity.resumed is false, the overlay is
                // enabled and the text is not stored yet. For example, with the overlay turned off
                // a new link takes the else branch and is saved untitled, while a link already
                // stored fails both this test and the containsLink check below, so nothing
                // happens.
                boolean openPopUp = !MainActivity.resumed &&
                        checked &&
                        !linkDatabase.containsLink(clipText);

                if (openPopUp) {
                    try {
                        // Adding a view that is already attached throws, so a copy made while the
                        // overlay is showing leaves it as it is, with the shown text not refreshed
                        // and the error ignored.
                        windowManager.addView(overlayView, overlayParams);
                        setupOverlay(overlayView);
                    } catch (Exception e) {
                    }

                } else {
                    try {
                        // Blank or whitespace-only text is not stored.
                        if (!clipText.trim().equals("")) {

                            if (!linkDatabase.containsLink(clipText)) {

                                // Stored without a title, then the broadcast announces the change.
                                linkDatabase.insertLink(clipText);
                                Log.e("CHeck_Log", clipText);

                                sendUserActionBroadcast();


                            }

                        }

                    } catch (Exception e) {}
                }

            }

        });

        // If the system kills the service it recreates it, and onStartCommand may then get a null
        // intent.
        return START_STICKY;

    }



    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // restart the service shortly after the app's task is removed
        PendingIntent myPendingIntent = PendingIntent.getService(
                this,
                1,
                new Intent(getApplicationContext(), NewFileDetection.class),
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so the restart fires
        // about 5 seconds after removal even while asleep.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5000,
                myPendingIntent);

        super.onTaskRemoved(rootIntent);
    }

}

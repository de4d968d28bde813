package tools.kart.callernameannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tools.kart.callernameannouncer.activity.MainActivity;
import tools.kart.callernameannouncer.activity.RequestPermissionsActivity;
import tools.kart.callernameannouncer.service.CallService;
import unnamed.BannerAdView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String[] PERMISSIONS = {"android.permission.READ_SMS", "android.permission.RECEIVE_SMS",
            "android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_BOOT_COMPLETED"};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensHomeStartsServiceAndChecksVoiceDataOrAsksForPermissions() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.callSettingLayout).getVisibility());
        assertTrue(((ViewGroup) activity.findViewById(R.id.ll_ad_container)).getChildAt(0) instanceof BannerAdView);
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app).denyPermissions(PERMISSIONS[3]);
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent handedOver = shadowOf(activity).getNextStartedActivity();
        assertEquals(RequestPermissionsActivity.class.getName(), handedOver.getComponent().getClassName());
        assertTrue(handedOver.hasExtra("previous_intent"));
        assertTrue(activity.isFinishing());
    }
}

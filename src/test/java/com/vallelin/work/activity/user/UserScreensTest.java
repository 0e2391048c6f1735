/*
 * Drives the user profile editing screens under Robolectric against the Backend rule. The rule
 * logs in user 42, is given a JSON answer for each endpoint, and records the requests the app
 * sends. Each test builds a screen, fills or clicks its views, then polls with Backend.waitFor
 * until the screen finishes, shows a toast or shows loaded data. It then checks the UserPrefs
 * "user" store and the request log. Answers with ret 1 stand for accepted changes and ret 0 with a
 * reason for refused ones, so the tests check both what is stored and what is left as it was.
 * Pickers, dialogs and result intents are driven through Robolectric shadows rather than real
 * system apps.
 */
package com.vallelin.work.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own rule and
     * no login, answer or request log leaks between tests.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void userInfoShowsTheStoredUserAndOpensTheNickEditor() throws Exception {
        // Logging in comes before the screen is built because the screen reads the stored user
        // when it starts. The nick 小王 checked below comes from this login, as the refused-nick
        // test also relies on.
        backend.login("42");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, new Intent()).setup().get();
        assertEquals("小王", ((TextView) info.findViewById(R.id.tv_username)).getText().toString());
        // Tapping the nick row only starts NickActivity. The shadow records the intent instead of
        // launching it, so the test reads it back as the next started activity.
        info.findViewById(R.id.layout_nick).performClick();
        assertEquals(NickActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nickChangeIsPostedAndStored() throws Exception {
        backend.login("42");
        // An accepted update, so the screen is expected to store the new nick and finish.
        backend.answer("user/userinfo_update.php", "{\"ret\":1}");
        final NickActivity nick = Robolectric.buildActivity(NickActivity.class, new Intent()).setup().get();
        ((EditText) nick.findViewById(R.id.et_nick)).setText("大王");
        nick.findViewById(R.id.saveButton).performClick();
        // The save is not done when performClick returns, so the test polls until the screen
        // finishes, which shows the answer was handled.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nick.isFinishing();
            }
        });
        assertEquals("大王", UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user").getNick());
        String sent = backend.requests();
        // Passing the log as the message prints every recorded request when the check fails.
        assertTrue(sent, sent.contains("POST /user/userinfo_update.php?field=nick"));
    }

    @Test
    public void aRefusedNickKeepsTheOldOne() throws Exception {
        backend.login("42");
        // A refused update with a reason. The screen must turn it into the nick_empty string and
        // keep its state.
        backend.answer("user/userinfo_update.php", "{\"ret\":0,\"reason\":\"nick empty\"}");
        final NickActivity nick = Robolectric.buildActivity(NickActivity.class, new Intent()).setup().get();
        ((EditText) nick.findViewById(R.id.et_nick)).setText("大王");
        nick.findViewById(R.id.saveButton).performClick();
        // A refused save does not finish the screen, so the test waits for any toast instead.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(nick.getString(R.string.nick_empty), ShadowToast.getTextOfLatestToast());
        // The screen is still open and the stored nick is still the one from login, so nothing was
        // written on refusal.
        assertFalse(nick.isFinishing());
        assertEquals("小王", UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user").getNick());
    }

    @Test
    public void provincePickerListsAndOpensTheCities() throws Exception {
        backend.login("42");
        backend.answer("city/province_list.php", "{\"ret\":1,\"provinceList\":[{\"name\":\"广东\",\"type\":0}]}");
        // The typeMod value 1 must be passed on unchanged to the city screen.
        ProvinceActivity province = Robolectric.buildActivity(ProvinceActivity.class,
                new Intent().putExtra("typeMod", 1)).setup().get();
        final RecyclerView list = (RecyclerView) province.findViewById(R.id.province_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 1;
            }
        });
        // Without measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null. 1080 by 1920 is simply a size large
        // enough to hold the row.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("广东", ((TextView) row.itemView.findViewById(R.id.place)).getText().toString());
        row.itemView.performClick();
        // Clicking the row passes the province name on as quname, together with the incoming
        // typeMod.
        Intent next = shadowOf(province).getNextStartedActivity();
        assertEquals(CityActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("广东", next.getStringExtra("quname"));
        assertEquals(1, next.getIntExtra("typeMod", 0));
    }

    @Test
    public void genderChoiceIsPostedAndStored() throws Exception {
        backend.login("42");
        backend.answer("user/userinfo_update.php", "{\"ret\":1}");
        final GenderActivity gender = Robolectric.buildActivity(GenderActivity.class, new Intent()).setup().get();
        // Confirming before any gender is picked must be stopped with the gender_select toast.
        gender.findViewById(R.id.bt_sure).performClick();
        assertEquals(gender.getString(R.string.gender_select), ShadowToast.getTextOfLatestToast());
        // Female is stored as code "2" together with its display string, and the posted form
        // carries gender=2.
        gender.findViewById(R.id.tv_female).performClick();
        gender.findViewById(R.id.bt_sure).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gender.isFinishing();
            }
        });
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user");
        assertEquals("2", prefs.getGender());
        assertEquals(gender.getString(R.string.female), prefs.getGenderstr());
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /user/userinfo_update.php?field=gender"));
        assertTrue(sent, sent.contains("gender=2"));
    }

    @Test
    public void nameAndIntroChangesArePostedAndStored() throws Exception {
        backend.login("42");
        backend.answer("user/userinfo_update.php", "{\"ret\":1}");
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user");
        // The name is stored before NameActivity is built, so the field is expected to open filled
        // with it.
        prefs.setName("李四");
        final NameActivity name = Robolectric.buildActivity(NameActivity.class, new Intent()).setup().get();
        EditText nameInput = (EditText) name.findViewById(R.id.et_name);
        assertEquals("李四", nameInput.getText().toString());
        nameInput.setText("王五");
        name.findViewById(R.id.saveButton).performClick();
        // Both screens are saved before a single wait, so each update must go to its own field
        // query and its own pref.
        final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, new Intent()).setup().get();
        ((EditText) intro.findViewById(R.id.et_intro)).setText("能吃苦");
        intro.findViewById(R.id.save_button).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.isFinishing() && intro.isFinishing();
            }
        });
        assertEquals("王五", prefs.getName());
        assertEquals("能吃苦", prefs.getIntro());
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /user/userinfo_update.php?field=name"));
        assertTrue(sent, sent.contains("name=王五"));
        assertTrue(sent, sent.contains("POST /user/userinfo_update.php?field=intro"));
        assertTrue(sent, sent.contains("intro=能吃苦"));
    }

    @Test
    public void bankInfoShowsTheSavedCardAndSendsItForTheOrder() throws Exception {
        backend.login("42");
        backend.answer("user/bank.php", "{\"ret\":1,\"bankcardInfo\":{\"name\":\"王五\",\"cardnum\":\"6222000011112222\","
                + "\"bank\":\"工商银行\",\"region\":\"广东 深圳\"}}");
        backend.answer("user/bank_edit.php", "{\"ret\":1}");
        // The ordid and type extras must be carried into both the card lookup and the submission,
        // as the log checks below show.
        final BankInfoActivity bank = Robolectric.buildActivity(BankInfoActivity.class,
                new Intent().putExtra("ordid", "5").putExtra("type", 1)).setup().get();
        final TextView card = (TextView) bank.findViewById(R.id.bankcard_num);
        // The card is loaded by a GET after setup, so the test polls until the card number
        // appears.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "6222000011112222".equals(card.getText().toString());
            }
        });
        assertEquals("工商银行", ((TextView) bank.findViewById(R.id.bank)).getText().toString());
        assertEquals("广东 深圳", ((TextView) bank.findViewById(R.id.region)).getText().toString());
        // Submitting without edits must send back the card that was loaded.
        bank.findViewById(R.id.submit).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bank.isFinishing();
            }
        });
        String sent = backend.requests();
        assertTrue(sent, sent.contains("GET /user/bank.php?ordid=5"));
        assertTrue(sent, sent.contains("POST /user/bank_edit.php?ordid=5"));
        assertTrue(sent, sent.contains("cardnum=6222000011112222"));
        assertTrue(sent, sent.contains("type=1"));
    }

    @Test
    public void resumeInfoFillsTheIdCardFromThePhotoAndSavesIt() throws Exception {
        backend.login("42");
        // The upload answer gives a photo id plus the name and ID number read from the photo. The
        // screen must copy these into its fields and post them back on save.
        backend.answer("user/blacklist_photo.php", "{\"ret\":1,\"photoid\":\"9\",\"name\":\"张三\",\"idcard\":\"110101199001011234\"}");
        backend.answer("user/idcard_edit.php", "{\"ret\":1}");
        // Both permissions are granted up front so the photo chooser is not held up by a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // A real 40 by 30 JPEG in the cache dir gives the screen an image file it can read and
        // upload.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "idcard.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final ResumeInfoActivity resume = Robolectric.buildActivity(ResumeInfoActivity.class, new Intent()).setup().get();
        resume.findViewById(R.id.photo).performClick();
        // Item 0 of the chooser is the gallery option, as the ACTION_PICK check confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(resume).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returns the file as if the gallery had picked it, which starts the upload.
        shadowOf(resume).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        final TextView idcard = (TextView) resume.findViewById(R.id.idcard);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "110101199001011234".equals(idcard.getText().toString());
            }
        });
        assertEquals("张三", ((TextView) resume.findViewById(R.id.name)).getText().toString());
        resume.findViewById(R.id.save).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return resume.isFinishing();
            }
        });
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /user/blacklist_photo.php?uid=42"));
        // Cuts out only the idcard_edit request line, so its fields cannot be matched by another
        // request in the log. If that request is missing, index 1 does not exist and the test
        // fails with an exception.
        String save = sent.split("POST /user/idcard_edit.php")[1].split("\n")[0];
        assertTrue(save, save.contains("photoid=9"));
        assertTrue(save, save.contains("idcard=110101199001011234"));
        assertTrue(save, save.contains("name=张三"));
    }

    @Test
    public void aChoiceChangedAfterSavingIsNotStoredInPlaceOfTheOneSent() throws Exception {
        backend.login("42");
        backend.answer("user/userinfo_update.php", "{\"ret\":1}");
        final GenderActivity gender = Robolectric.buildActivity(GenderActivity.class, new Intent()).setup().get();
        // Female is clicked after male was saved, and the nick field is changed after its save.
        // The stored values must be the ones sent ("1", male, 大王), not what the screen shows when
        // the answers arrive.
        gender.findViewById(R.id.tv_male).performClick();
        gender.findViewById(R.id.bt_sure).performClick();
        gender.findViewById(R.id.tv_female).performClick();
        final NickActivity nick = Robolectric.buildActivity(NickActivity.class, new Intent()).setup().get();
        EditText nickInput = (EditText) nick.findViewById(R.id.et_nick);
        nickInput.setText("大王");
        nick.findViewById(R.id.saveButton).performClick();
        nickInput.setText("大王八");
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gender.isFinishing() && nick.isFinishing();
            }
        });
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user");
        assertEquals("1", prefs.getGender());
        assertEquals(gender.getString(R.string.male), prefs.getGenderstr());
        assertEquals("大王", prefs.getNick());
    }

    @Test
    public void aRefusedBirthdayLeavesTheStoredOneShown() throws Exception {
        backend.login("42");
        backend.answer("user/userinfo_update.php", "{\"ret\":0,\"reason\":\"birthday empty\"}");
        // This stored birthday must stay on screen when the change is refused.
        UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user").setBirthday("1990-01-01");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, new Intent()).setup().get();
        info.findViewById(R.id.layout_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 5 is June and the posted value is
        // 1995-06-18.
        picker.updateDate(1995, 5, 18);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("birthday=1995-06-18"));
        // The label still reads the stored date, so a refused answer must not change it.
        assertEquals("1990-01-01", ((TextView) info.findViewById(R.id.tv_birthday)).getText().toString());
    }

    @Test
    public void aCameraPhotoIsCroppedAfterTheScreenIsRecreated() throws Exception {
        backend.login("42");
        // A mounted external store and both permissions let the camera option create its output
        // file and send the capture intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class, new Intent()).setup();
        UserInfoActivity info = controller.get();
        info.findViewById(R.id.layout_icon).performClick();
        // Item 1 is the camera option, as the ACTION_IMAGE_CAPTURE check shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent capture = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The system drops the screen while the camera app is in front.
        UserInfoActivity recreated = controller.recreate().get();
        // The empty result intent carries no image URI. The crop request must therefore get the
        // capture's EXTRA_OUTPUT URI from state the screen kept across recreation.
        shadowOf(recreated).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                shadowOf(recreated).getNextStartedActivityForResult().intent.getData());
    }
}

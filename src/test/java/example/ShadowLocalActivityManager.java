package example;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.widget.TabHost;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric lacks: starts a TabActivity's page as a child activity of the
 * tab host, so that the page's getParent() returns the host. Robolectric's own TabHost and
 * TabActivity shadows only record tabs; the nested shadows below let the platform's code run.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    @RealObject
    private LocalActivityManager realManager;
    private final Map<String, Activity> pages = new HashMap<String, Activity>();

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        Activity page = pages.get(id);
        if (page == null) {
            Activity host = ReflectionHelpers.getField(realManager, "mParent");
            try {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
                ReflectionHelpers.setField(Activity.class, c.get(), "mParent", host);
                Shadows.shadowOf(c.get()).setParent(host); // Robolectric answers getParent() itself
                c.create().start().postCreate(null).resume();
                page = c.get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            pages.put(id, page);
        }
        return page.getWindow();
    }

    @Implementation
    protected Activity getActivity(String id) {
        return pages.get(id);
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return pages.isEmpty() ? null : pages.values().iterator().next();
    }

    /** Lets the platform's TabHost add indicators and start the pages. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Lets the platform's TabActivity find the TabHost in its own layout. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }
}

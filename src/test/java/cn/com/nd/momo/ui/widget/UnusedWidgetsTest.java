/*
 * Exercises three widgets directly on a bare Activity, with no screen that hosts them.
 * AddressEditor opens a dialog whose save button writes the edited fields back into the given
 * Address and hands it to a callback. PhoneNumberInput accepts digit and pound keys, rejects
 * letters, and treats delete as a backspace. CategoryListAdapter reports each item's category id
 * as its item id and remembers a selected position.
 */
package cn.com.nd.momo.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.com.nd.momo.R;
import cn.com.nd.momo.adapters.CategoryItem;
import cn.com.nd.momo.adapters.CategoryListAdapter;
import cn.com.nd.momo.api.types.Address;

/** The address editor dialog, the 12-key number input and the category list, as their code is called. */
@RunWith(RobolectricTestRunner.class)
public class UnusedWidgetsTest {
    @Test
    public void addressEditorNumberInputAndCategoryList() {
        // A plain Activity built through setup() is enough as the context for all three widgets.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();

        final List<Object> saved = new ArrayList<Object>();
        Address address = new Address();
        // The constructor shows the dialog itself. The callback records the address it receives
        // and its emptiness flag, in that order.
        new AddressEditor((ad, empty) -> { saved.add(ad); saved.add(empty); }, a, address);
        Dialog d = ShadowDialog.getLatestDialog();
        // An Address that was never filled in still shows a preset country in the dialog.
        assertEquals("中国", ((EditText) d.findViewById(R.id.contact_editor_address_country)).getText().toString());
        ((EditText) d.findViewById(R.id.contact_editor_address_city)).setText("杭州");
        ((EditText) d.findViewById(R.id.contact_editor_address_street)).setText("文一路1号");
        d.findViewById(R.id.contact_editor_address_save).performClick();
        assertEquals(address, saved.get(0));
        // City and street were filled in, so the callback reports the address as not empty.
        assertEquals(false, saved.get(1));
        assertEquals("杭州", address.getCity());
        assertEquals("文一路1号", address.getStreet());
        // Saving also dismisses the dialog.
        assertFalse(d.isShowing());

        PhoneNumberInput input = new PhoneNumberInput(a);
        // Each of 1, 3, 8 and # is accepted. The later result "138" shows that # was appended and
        // then removed by the delete key; had it been dropped, delete would have left "13".
        for (int key : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_POUND}) {
            assertTrue(input.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        assertFalse(input.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(input.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        assertEquals("138", input.getText().toString());
        input.clearText();
        assertEquals("", input.getText().toString());
        // Delete on empty input reports the key as unhandled.
        assertFalse(input.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));

        CategoryListAdapter categories = new CategoryListAdapter(a, R.layout.category_list_item);
        categories.add(new CategoryItem(CategoryItem.CATEGORY_ALL_ID, "全部"));
        categories.add(new CategoryItem(12, "同事"));
        // getItemId returns the item's category id, 12, and not its position, 1.
        assertEquals(12, categories.getItemId(1));
        categories.setSelectPos(1);
        assertEquals(1, categories.getSelectPos());
        assertEquals("同事", ((android.widget.TextView) categories.getView(1, null, null).findViewById(R.id.group_name))
                .getText().toString());
    }
}

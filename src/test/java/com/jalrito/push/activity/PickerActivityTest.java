/*
 * Drives the two picker screens in Robolectric and checks what each hands back to the screen that
 * started it. CategoryActivity returns the tapped grid position under "category_position". If it
 * was opened with that same position preselected, tapping it again and confirming returns -1.
 * SelectAgeActivity returns the chosen bracket under "ageType" after commit. Each test builds its
 * activity, clicks, and reads the result code and result intent from the activity's shadow.
 */
package com.jalrito.push.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.jalrito.push.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {

    @Test
    public void categoryGridReturnsPickedPosition() {
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.category_grid);
        assertEquals(13, grid.getAdapter().getCount());
        // The tap on position 3 alone sets RESULT_OK and the position, with no confirm click
        // before the result is read.
        grid.performItemClick(null, 3, 3);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("category_position", -1));
    }

    @Test
    public void uncheckingThePickedCategoryReturnsNone() {
        // The screen opens with 3 already picked under "categoryPosition", so the tap on 3 below
        // hits the preselected cell.
        Intent intent = new Intent().putExtra("categoryPosition", 3);
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        ((GridView) activity.findViewById(R.id.category_grid)).performItemClick(null, 3, 3);
        activity.findViewById(R.id.category_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default here is 3, not -1, so the check only passes if the extra was actually
        // written as -1.
        assertEquals(-1, shadowOf(activity).getResultIntent().getIntExtra("category_position", 3));
    }

    @Test
    public void selectAgeReturnsNewBracket() {
        Intent intent = new Intent().putExtra("ageType", 1);
        SelectAgeActivity activity = Robolectric.buildActivity(SelectAgeActivity.class, intent).setup().get();
        // Starting from bracket 1, tapping age_80 and then commit must return bracket 3.
        activity.findViewById(R.id.age_80).performClick();
        activity.findViewById(R.id.commit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("ageType", -1));
    }
}

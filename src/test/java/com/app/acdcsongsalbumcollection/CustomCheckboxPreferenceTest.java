/*
 * Checks under Robolectric that binding a CustomCheckboxPreference lets its title TextView wrap
 * over any number of lines and still show the full title.
 */
package com.app.acdcsongsalbumcollection;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
	@Test
	public void titleWrapsOntoSeveralLines() {
		final Context context = RuntimeEnvironment.getApplication();
		final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("Play a track as soon as its download has finished, even a long one");
		final TextView title = new TextView(context);
		// The row carries the title under android.R.id.title, the framework id for a preference
		// title, so the binding can find it.
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		final LinearLayout row = new LinearLayout(context);
		row.addView(title);

		// createInstanceForTests wraps the bare row, so onBindViewHolder runs without a
		// RecyclerView.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

		// Passes only if binding lifts the one-line limit set above entirely, to Integer.MAX_VALUE
		// lines, not merely raises it.
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
		assertEquals(preference.getTitle(), title.getText().toString());
	}
}

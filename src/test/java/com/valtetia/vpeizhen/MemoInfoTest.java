/*
 * Robolectric tests of memo_info, the screen that shows and edits a note on a record. They check
 * that the share list and note text are shown, and that saving returns the note and position to
 * the caller and stores it on the server. They also check that each type writes its own kind, and
 * how short notes, unknown records and other people's notes are handled.
 */
package com.valtetia.vpeizhen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.valtetia.vpeizhen.nurse.R;

public class MemoInfoTest extends StandIn {

	/**
	 * Logs in as 13800000001 and opens memo_info with the record id, owner flag, current note
	 * "原来的备注", list position 3 and the type.
	 */
	private memo_info open(String recId, String selfFlag, String type) throws Exception {
		loggedIn("13800000001");
		Intent i = new Intent().putExtra("rec_id", recId).putExtra("selfFlag", selfFlag)
				.putExtra("memo", "原来的备注").putExtra("position", 3).putExtra("type", type);
		return Robolectric.buildActivity(memo_info.class, i).setup().get();
	}

	@Test
	public void showsAndSavesTheNote() throws Exception {
		memo_info a = open("1", "1", "0");
		TextView share = (TextView) a.findViewById(R.id.lab_share);
		// The share label fills in after a server read, so the test waits until it has text.
		waitFor(() -> share.getText().length() > 0);
		assertEquals("用户 :13800000002  姓名:王护士\n用户 :13900000009\n", share.getText().toString());
		TextView msg = (TextView) a.findViewById(R.id.lab_msg);
		assertEquals("原来的备注", msg.getText().toString());
		msg.setText("新的位置备注");
		a.findViewById(R.id.b_finish).performClick();
		waitForToast("备注添加成功！");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("新的位置备注", shadowOf(a).getResultIntent().getStringExtra("memo"));
		// The position passed in must come back unchanged so the caller can update that row.
		assertEquals(3, shadowOf(a).getResultIntent().getIntExtra("position", -1));
		assertEquals("新的位置备注", server.find("memo", "kind", "pos").getString("memo"));
	}

	@Test
	public void eachTypeReadsAndWritesItsOwnKind() throws Exception {
		String[] kinds = {"pos", "photo", "card", "diary"};
		// Type t uses kinds[t] and record t + 1. Type 0, kind "pos", is covered by the test above.
		for (int t = 1; t < 4; t++) {
			memo_info a = open(String.valueOf(t + 1), "1", String.valueOf(t));
			TextView share = (TextView) a.findViewById(R.id.lab_share);
			waitFor(() -> share.getText().length() > 0);
			((TextView) a.findViewById(R.id.lab_msg)).setText("备注" + t);
			a.findViewById(R.id.b_finish).performClick();
			waitFor(() -> a.isFinishing());
			assertEquals("备注" + t, server.find("memo", "kind", kinds[t]).getString("memo"));
		}
	}

	@Test
	public void shortNoteUnknownRecordAndOthersNotes() throws Exception {
		memo_info a = open("9", "1", "0");
		waitForToast("数据读取失败！");
		((TextView) a.findViewById(R.id.lab_msg)).setText("短");
		a.findViewById(R.id.b_finish).performClick();
		waitForToast("备注不能少于2个字！");
		((TextView) a.findViewById(R.id.lab_msg)).setText("没有这条记录");
		a.findViewById(R.id.b_finish).performClick();
		// Saving against record 9, whose read already failed, must be refused.
		waitForToast("备注添加失败！");
		memo_info other = open("1", "0", "0");
		// selfFlag "0" opens a note that is not the user's own, so the save button must be hidden.
		assertEquals(View.GONE, other.findViewById(R.id.b_finish).getVisibility());
	}
}

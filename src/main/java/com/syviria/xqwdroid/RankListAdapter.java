/*
 * Adapts the raw ranking lines fetched by RankListTask to a list. Each line has the form
 * "score|name" and fills one rank row with its 1-based position, the name and the score.
 */
package com.syviria.xqwdroid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

final class RankListAdapter extends BaseAdapter {
	final RankListTask task;
	final String[] lines;
	
	RankListAdapter(RankListTask task, String[] lines) {
		super();
		this.task = task;
		this.lines = lines;
	}
	
	@Override
	public final int getCount() {
		return lines.length;
	}

	@Override
	public final Object getItem(int id) {
		return null;
	}

	@Override
	public final long getItemId(int id) {
		return 0;
	}

	@Override
	public final View getView(int id, View view, ViewGroup parent) {
		// A recycled row view is reused; a new one is inflated only when none is offered.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(task.activity);
			view = inflater.inflate(R.layout.rank, DialogHost.contentParent);
		}
		String[] details = lines[id].split("\\|");
		// Lines with fewer than two fields leave the row's text untouched. For example, "1520|abc"
		// at position 0 shows rank 1, name abc and score 1520.
		if (details.length >= 2) {
			((TextView) view.findViewById(R.id.rank_no)).setText("" + (id + 1));
			((TextView) view.findViewById(R.id.rank_name)).setText(details[1]);
			((TextView) view.findViewById(R.id.rank_score)).setText(details[0]);
		}
		return view;
	}
}

package com.zalvavan.jiajiabang.messages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.zalvavan.jiajiabang.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 打招呼面板: IConstants.GREETINGS 的图片和文字。
 * 点击交给 setListener 设置的监听, data.get(pos).get("key") 是作为消息内容发送的问候语键。
 */
public class InputGreetingsFragment extends Fragment {

	public List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	private OnItemClickListener listener;

	public InputGreetingsFragment() {
		for (Map.Entry<String, String[]> entry : IConstants.GREETINGS.entrySet()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("key", entry.getKey());
			map.put("image", Integer.valueOf(entry.getValue()[0]));
			map.put("text", entry.getValue()[1]);
			data.add(map);
		}
	}

	public void setListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GridView gridView = (GridView) inflater.inflate(R.layout.message_greetings, null);
		gridView.setAdapter(new SimpleAdapter(getActivity(), data, R.layout.input_more_item,
				new String[] { "image", "text" }, new int[] { R.id.imageView, R.id.textView }));
		gridView.setOnItemClickListener(listener);
		return gridView;
	}
}

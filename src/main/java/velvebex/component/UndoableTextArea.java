package velvebex.component;

import velvebex.MainWindow;

import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.JTextArea;
import javax.swing.undo.StateEditable;

public class UndoableTextArea extends JTextArea implements StateEditable {

	private static final String KEY_STATE = "UndoableTextAreaKey";
	Hashtable<Object, Object> allMap = new Hashtable<Object, Object>();
	HashMap<String, String> maxMap = new HashMap<String, String>();
	public static int textChanged = 0;

	@Override
	public void storeState(Hashtable<Object, Object> curHashTable) {
		String data = MainWindow.m.getDataSend().getText();
		String tempcurStr = (String) curHashTable.get(KEY_STATE);
		if (tempcurStr != null && tempcurStr.equals(data)) {// 相同的不记录
			return;
		}
		curHashTable.put(KEY_STATE, data);
		switch (textChanged) {
		case 0:
			allMap.put(KEY_STATE, data);
			if (allMap.get(KEY_STATE) != null) {
				String allStr = (String) allMap.get(KEY_STATE);
				String curStr = (String) curHashTable.get(KEY_STATE);
				if(allStr.length() + 1 == curStr.length() || allStr.split("@--#").length == 1){
					textChanged = 0;
				}
			}
			break;
		case 1:
			if (allMap.get(KEY_STATE) == null) {
				allMap.put(KEY_STATE, "@--#" + data);
			} else {
				String allStr = (String) allMap.get(KEY_STATE);
				String str = allStr.replaceAll("@--#", "");
				if (data.length() > str.length()) {
					String cur = data.substring(str.length(), data.length());
					allMap.put(KEY_STATE, allMap.get(KEY_STATE) + "@--#" + cur);
				}
			}
		default:
			break;
		}
	}

	public void crtlY(Hashtable<Object, Object> curHashTable, String data) {
		if (maxMap.get(KEY_STATE) != null) {
			String str = maxMap.get(KEY_STATE);
			String[] arr = str.split("@--#");
			if (arr.length > 1) {
				String temp = "";
				for (int i = 0; i < arr.length; i++) {
					temp = temp + arr[i];
					if (temp.equals(data)) {
						if (i + 1 < arr.length) {
							temp = temp + arr[i + 1];
							break;
						}
					}
				}
				MainWindow.m.getDataSend().setText(temp);
			} else {
				if (str.length() > data.length()) {
					String tempStr = str.substring(0, data.length() + 1);
					MainWindow.m.getDataSend().setText(tempStr);
				}
			}
			storeState(curHashTable);
		}
	}

	@Override
	public void restoreState(Hashtable<?, ?> curHashTable) {
		String data = (String) curHashTable.get(KEY_STATE);
		if (data == null) {
			return;
		}
		switch (textChanged) {
		case 0:
			maxMap.put(KEY_STATE, data);
			if (allMap.get(KEY_STATE) != null) {
				String str = (String) allMap.get(KEY_STATE);
				if (str.length() < data.length())
					allMap.put(KEY_STATE, data);
			} else
				allMap.put(KEY_STATE, data);
			if (data.length() > 0) {
				data = data.substring(0, data.length() - 1);
			}
			break;
		case 1:
			if (allMap.get(KEY_STATE) != null) {
				String str = (String) allMap.get(KEY_STATE);
				maxMap.put(KEY_STATE, str);
				String[] arr = str.split("@--#");
				data = "";
				for (int i = 0; i < arr.length - 1; i++) {
					data = data + arr[i];
				}
				int i = arr[arr.length-1].length()+4;
				allMap.put(KEY_STATE, str.substring(0, str.length()-i));
				if(arr.length -1 == 1) {
					textChanged = 0;
				}
			} else {
				allMap.put(KEY_STATE, data);
				maxMap.put(KEY_STATE, data);
			}
			break;
		default:
			break;
		}
		MainWindow.m.getDataSend().setText(data);
		storeState((Hashtable<Object, Object>) curHashTable);
	}

}

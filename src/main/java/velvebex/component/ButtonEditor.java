package velvebex.component;

import velvebex.MainWindow;
import velvebex.config.Display;
import velvebex.util.DataUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;

public class ButtonEditor extends DefaultCellEditor  {
	
	protected JButton button;
	private String cellValue;

	public ButtonEditor() {
		super(new JCheckBox());
		this.button = new JButton();
		this.button.setOpaque(true);
		this.button.setText("发送");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireEditingStopped();
			}
		});
	}

	public JComponent getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		if(MainWindow.m.getOpenBtn().getText().equals("关闭连接")){
			String data = (String)table.getValueAt(row, 2);
			if("".equals(data)){
				return button;
			}
			String ascOrHex = (String)table.getValueAt(row, 3);
			if(ascOrHex.equals("HEX")){
				byte[]bytes = DataUtil.Hex_to_Byte(data);
				Display.sendData(bytes, data, ascOrHex);
			}else{
				Display.sendData(data.getBytes(StandardCharsets.UTF_8), data, ascOrHex);
			}
		}else{
			Display.tip("提示","无连接,请打开连接!");
		}
		this.cellValue = ((value == null) ? "" : value.toString());
		return button;
	}
	
	public Object getCellEditorValue() {
		return new String(this.cellValue.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
	}
}

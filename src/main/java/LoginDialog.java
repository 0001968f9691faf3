/*
 * Modal dialog that collects a user ID and password and passes them to its LoginThread's
 * Login_As_NameAndPwd. Because it is modal, the caller's setVisible(true) blocks until the dialog
 * is hidden by a successful login, Cancel or closing the window.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/********************************
* 这个class在login对话框中捕获了一个用户名和一个口令,
* 并将这些数据反映到你的登录线程中.
*/

class LoginDialog extends Dialog implements ActionListener
{
	private LoginThread m_LoginThreadRef;
	private TextField m_TextPassword;
	private TextField m_TextUserID;
	
	public LoginDialog(Frame parent, LoginThread loginThread)
	{
		// true makes the dialog modal.
		super(parent, "Remote User Login", true);
		m_LoginThreadRef = loginThread;

		setSize(250, 150);
		// With no layout manager, each component is placed by absolute bounds offset by the
		// insets.
		setLayout(null);

		Insets insets = getInsets();
		Label UserID = new Label("User ID: ");
		add(UserID);
		UserID.setBounds(5 + insets.left, 40 + insets.top, 60, 20);
		m_TextUserID = new TextField(10);
		add(m_TextUserID);
		m_TextUserID.setBounds(70 + insets.left, 40 + insets.top, 150, 20);

		Label Password = new Label("Password: ");
		add(Password);
		Password.setBounds(5 + insets.left, 65 + insets.top, 60, 20);
		m_TextPassword = new TextField(10);
		m_TextPassword.setEchoChar('*');
		add(m_TextPassword);
		m_TextPassword.setBounds(70 + insets.left, 65 + insets.top, 150, 20);

		Button btnSubmit = new Button("Submit");
		add(btnSubmit);
		btnSubmit.setBounds(60 + insets.left, 100 + insets.top, 60, 20);
		btnSubmit.addActionListener(this);
		Button btnCancel = new Button("Cancel");
		add(btnCancel);
		btnCancel.setBounds(140 + insets.left, 100 + insets.top, 60, 20);
		btnCancel.addActionListener(this);

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Hiding the dialog releases the caller blocked in setVisible.
				setVisible(false);
			}
		});
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand(); //根据用户的输入返回相应的指令
		// The commands match the button labels, as no action command is set.
		if (cmd.equals("Submit"))
		{
			String strUserID = m_TextUserID.getText(); //获取text中的数据
			String strPassword = m_TextPassword.getText();
			if (m_LoginThreadRef.Login_As_NameAndPwd(strUserID, strPassword))
				setVisible(false);
			else
			{
				// The failure text goes into the user ID field, so it must be cleared before
				// retrying; the dialog stays open.
				m_TextUserID.setText("Failed to login");
				m_TextPassword.setText("");
			}
		}

		if (cmd.equals("Cancel"))
		{
			setVisible(false);
		}
	}
}

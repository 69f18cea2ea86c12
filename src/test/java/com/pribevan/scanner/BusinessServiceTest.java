package com.pribevan.scanner;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;

import standin.ServiceStandIn;

/**
 * The business's jobs that call the service, against the stand-in and its seed.
 */
public class BusinessServiceTest extends AppTestSupport {

	@Before
	public void service() throws Exception {
		ServiceStandIn.start();
	}

	static MainActivity loginAsBusiness(String user, String password) {
		MainActivity login = launch();
		click(login, R.id.business);
		((EditText) login.findViewById(R.id.LoginUserName)).setText(user);
		((EditText) login.findViewById(R.id.LoginPassword)).setText(password);
		click(login, R.id.Login);
		return login;
	}

	@Test
	public void businessLoginOpensTheBusinessMenu() {
		MainActivity login = loginAsBusiness("BAKE2024", "bread123");
		waitFor("the business menu", login::isFinishing);
		Main_Menu_Activity menu = next(login, Main_Menu_Activity.class);
		assertEquals("Corner Bakery", text(menu, R.id.bus_name));
		assertEquals("BAKE2024", rows("SELECT ucid FROM user").get(0)[0]);
	}
}

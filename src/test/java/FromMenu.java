import org.junit.Before;

/** A test that begins at the main menu. */
public abstract class FromMenu extends OnPhone {
	@Before
	public void toMenu() {
		phone.toMenu();
	}
}

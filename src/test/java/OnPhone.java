import org.junit.After;

/** A test with the game started on a fresh phone, stopped after it. */
public abstract class OnPhone {
	protected Phone phone = new Phone();

	@After
	public void stop() {
		phone.stop();
	}
}

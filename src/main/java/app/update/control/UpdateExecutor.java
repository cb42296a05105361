package app.update.control;

public class UpdateExecutor {

	public void execute() {
		throw null;
	}
}

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void trialLeadsToMenuAndPlayLoadsBoard() throws Exception
	{
		Phone phone = Phone.atBoard();
		assertEquals( GameCanvas.BOARD, phone.canvas.screen );
	}
}

package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.BehindTheCheck.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheCheck.class)
class BattleTest {
	static PlayerModel hero(FightCanvas battle) {
		return (PlayerModel) field(battle, "hero");
	}

	static Enemy[] enemies(FightCanvas battle) {
		return (Enemy[]) field(battle, "enemies");
	}

	/** Runs frames until the hero's gauge is full and the menu is up. */
	static void untilHeroTurn(FightCanvas battle) {
		for (int i = 0; i < 400 && !(battle.playerTurn && hero(battle).jiLi == hero(battle).getMaxJiLi()); i++) {
			step(60);
		}
		assertTrue(battle.playerTurn, "the hero's turn came");
	}

	@Test
	void aNewGameOpensWithTheTutorialBattleAndGoesOnToTheWorld() {
		show(new LoadScreen(null, true));
		FightCanvas battle = waitFor(FightCanvas.class, 500);
		assertTrue(battle.tutorialMode);
		paint(battle);
		press(display.getKeyCode(Canvas.FIRE));
		for (int round = 0; round < 30 && scene() == battle; round++) {
			untilHeroTurn(battle);
			paint(battle);
			press(Canvas.KEY_NUM1);
			for (int i = 0; i < 200 && scene() == battle && !battle.playerTurn; i++) {
				step(60);
			}
		}
		assertNotNull(waitFor(ElementFilter.class, 2000));
	}
}

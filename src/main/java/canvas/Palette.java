package canvas;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JToolBar;

/**
 * パレット<br>
 * The symbols that can be added to a drawing, one button each.
 */
public interface Palette {

	class Symbols extends JToolBar {
		/** the add actions, which the pane turns off while tracing */
		final List<Action> actions = new ArrayList<Action>();

		public Symbols(DrawPane pane) {
			super(AbstractComponent.IS_JP ? "シンボル" : "Symbols");
			setRollover(true);
			add(pane, "四角形:Rectangle", new ShapeRepository.Rect());
			add(pane, "角丸四角形:Round Rectangle", new ShapeRepository.RoundRect());
			add(pane, "楕円:Oval", new ShapeRepository.Oval());
			add(pane, "円柱:Column", new ShapeRepository.Column());
			add(pane, "テキスト:Text", new TextRepository.TextBox());
			add(pane, "線:Line", new LineRepository.Line(LineRepository.LineBase.NONE, true));
			add(pane, "コネクタ:Connector", new LineRepository.Connector(LineRepository.LineBase.TRIANGLE, false));
		}

		private void add(DrawPane pane, String description, AbstractComponent symbol) {
			ImageIcon icon = IconRepository.blank(description);
			ActionRepository.AddSymbol action = new ActionRepository.AddSymbol(pane, icon);
			action.setSymbol(symbol);
			// the icon is blank: the button shows the symbol's name
			String[] names = description.split(":");
			action.putValue(Action.NAME, AbstractComponent.IS_JP ? names[0] : names[1]);
			action.putValue(Action.SHORT_DESCRIPTION, action.toolTipText);
			DrawPane.addTo(this, action);
			actions.add(action);
		}
	}
}

package canvas;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

import doctype.AbstractDoc;

import metabolic.DataRepository;

/**
 * テキスト系のコンポーネント<br>
 * Text boxes, and the names of the database entries on a map (molecules and enzymes).
 */
public interface TextRepository {

	/**
	 * A free text box, as the palette adds it.
	 */
	class TextBox extends AbstractText {
		public TextBox() {
			objectLabel = "TextBox";
		}

		/**
		 * A null point leaves the box where it is. A new box gets room for a line of text.
		 */
		public void initialization(DrawPane pane, Point2D.Float p) {
			this.pane = pane;
			fillColor = defaultTextBoxBackgroundColor;
			lineStroke = defaultLineStroke;
			fontColor = defaultFontColor;
			fontStyle = defaultFontStyle;
			setEditing(false);
			if (p != null)
				setLocation(p.x, p.y);
			if (rectBound.width == 0 && rectBound.height == 0)
				rectBound.setRect(rectBound.x, rectBound.y, 100, 20);
		}

		protected AbstractComponent createNew() {
			return new TextBox();
		}
	}

	/**
	 * The name of a database entry. Unless a text is given, it shows the entry's first name, or
	 * its id when it has no name (an enzyme of a path is named once a reaction is chosen). The
	 * entry is saved by its id and found again on loading.
	 */
	abstract class ArmName extends TextBox {
		protected DataRepository.Base data = null;

		public void setData(DataRepository.Base d) {
			data = d;
		}

		protected float drawText(Graphics2D g2) {
			if (text == null && data != null)
				text = data.name() != null ? data.firstName() : data.id();
			return super.drawText(g2);
		}

		public DataRepository.Base getData() {
			return data;
		}

		/** finds the entry of a saved id */
		protected abstract DataRepository.Base find(String id);

		public void bufferDataFormat(StringBuffer sb, Map components) {
			super.bufferDataFormat(sb, components);
			if (data != null)
				sb.append("ID\t").append(data.id()).append("\n");
		}

		protected String processReadLine(BufferedReader reader) throws IOException {
			String line = super.processReadLine(reader);
			if (line.startsWith("ID\t")) {
				data = find(line.substring(3).trim());
				line = reader.readLine();
			}
			return line;
		}
	}

	class MolName extends ArmName {
		public MolName() {
			objectLabel = "MolName";
		}

		protected DataRepository.Base find(String id) {
			return AbstractDoc.compHash.get(id.toLowerCase());
		}

		protected AbstractComponent createNew() {
			return new MolName();
		}
	}

	class EnzName extends ArmName {
		public EnzName() {
			objectLabel = "EnzName";
		}

		/** a typed reaction is in no database: its name keeps the id */
		protected DataRepository.Base find(String id) {
			DataRepository.Base d = DataRepository.EnzData.searchEnzymeEntry(id, true);
			return d != null ? d : new DataRepository.EnzData(-1L, id, id, null, (short) -1, (short) -1);
		}

		protected AbstractComponent createNew() {
			return new EnzName();
		}
	}
}

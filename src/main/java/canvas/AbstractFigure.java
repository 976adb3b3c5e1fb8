/*
 * Figure base class that adds a horizontal-flip flag and an attached DataRepository.Base record to
 * AbstractComponent. clone copies the flag and shares the same data reference, and flip toggles
 * the flag after the superclass flip. Properties export with a fixed aspect ratio.
 */
package canvas;

import metabolic.DataRepository;

/**
 * 抽象クラス FigureComponent から派生した
 * 標準の図形クラス各種の抽象親クラス<br>
 * 内部的に実データを持つことができるようにするためのクラス<br>
 * 
 *
 */
public abstract class AbstractFigure
	extends AbstractComponent
{
	protected boolean flipH = false;
	protected DataRepository.Base data = null;

	public DataRepository.Base getData() {
		return data;
	}
	public void setData(DataRepository.Base d) {
		data = d;
	}

	/**
	 * コンポーネントのコピーを生成する
	 */
	public Object clone() {
		AbstractFigure re = (AbstractFigure)super.clone();
		re.flipH = this.flipH;
		re.data = this.data;
		return re;
	}

	public void flip() {
		super.flip();
		flipH = !flipH;
	}
	public boolean isFlipped() {
		return flipH;
	}
	
	/**
	 * 既存のプロパティからプロパティダイアログに同期させる
	 */
	protected void exportProperties( PropertiesDialog pdialog ) {
		pdialog.setFixedRatio(true);
		super.exportProperties(pdialog);
	}
	
}

package ch.dunes.model.workflow;

import java.io.Serializable;

/**
 * A note shown on the schema of a workflow: a text in a box at a location, with an optional color
 * (in the string form of ColorHelper).
 */
public class WorkflowNote implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private String text;

	private String itemColor;

	private double graphX;

	private double graphY;

	private double graphWidth;

	private double graphHeight;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getItemColor() {
		return itemColor;
	}

	public void setItemColor(String itemColor) {
		this.itemColor = itemColor;
	}

	public double getGraphX() {
		return graphX;
	}

	public void setGraphX(double graphX) {
		this.graphX = graphX;
	}

	public double getGraphY() {
		return graphY;
	}

	public void setGraphY(double graphY) {
		this.graphY = graphY;
	}

	public double getGraphWidth() {
		return graphWidth;
	}

	public void setGraphWidth(double graphWidth) {
		this.graphWidth = graphWidth;
	}

	public double getGraphHeight() {
		return graphHeight;
	}

	public void setGraphHeight(double graphHeight) {
		this.graphHeight = graphHeight;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}

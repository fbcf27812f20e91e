/*
 * Button labelled at construction; setText stores text without changing the label.
 */
package webm;

import java.awt.Button;

class ButtonControl extends Button {
	String text = "";

	ButtonControl(String text){
		setLabel(text);
	}

	void setText(String text){
		this.text = text;
	}
}

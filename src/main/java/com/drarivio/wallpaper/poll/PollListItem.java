/*
 * Describes one row of the poll list: a type constant plus either a title with an optional price,
 * or a question. The question constructor maps the question's own type codes 1, 2 and 3 to text,
 * radio and check rows, and any other code to a text row.
 */
package com.drarivio.wallpaper.poll;

public class PollListItem {
	public static final int ELEMENT_TYPE_POLL_TITLE = 0;
	public static final int ELEMENT_TYPE_POLL_SUBTITLE = 1;
	public static final int ELEMENT_TYPE_POLL_SUBMIT = 2;
	/**
	 * The question types must stay the three highest values, because the adapter picks question
	 * rows with a >= comparison against this constant.
	 */
	public static final int ELEMENT_TYPE_POLL_TEXT_QUESTION = 3;
	public static final int ELEMENT_TYPE_POLL_RADIO_QUESTION = 4;
	public static final int ELEMENT_TYPE_POLL_CHECK_QUESTION = 5;
	
	private int type;
	private PollQuestion question;
	private String title;
	private String price;

	public PollListItem(int type, String title) {
		this.type = type;
		this.title = title;
	}
	
	public PollListItem(int type, String title, String price) {
		this.type = type;
		this.title = title;
		this.price = price;
	}

	public PollListItem(PollQuestion question) {
		switch(question.getType()) {
		case 1: type = ELEMENT_TYPE_POLL_TEXT_QUESTION; break;
		case 2: type = ELEMENT_TYPE_POLL_RADIO_QUESTION; break;
		case 3: type = ELEMENT_TYPE_POLL_CHECK_QUESTION; break;
		default: type = ELEMENT_TYPE_POLL_TEXT_QUESTION;
		}
		
		this.question = question;
	}

	/**
	 * Leaves title, price and question null, so a row built this way shows no text.
	 */
	public PollListItem(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}
	
	public PollQuestion getQuestion() {
		return question;
	}
	
	public String getPrice() {
		return price;
	}
}

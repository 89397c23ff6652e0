package com.mivorio.dev137436.app215998;

public class TrackDetails {
	String artist;
	String album;
	String year;
}

package com.dravotra.djopusapakahitucinta.offline;

// SKELETON: to be written (issue 5).
public class Audioplayer_1598380627_68dd025ff3 extends AudioplayerActivity {
}

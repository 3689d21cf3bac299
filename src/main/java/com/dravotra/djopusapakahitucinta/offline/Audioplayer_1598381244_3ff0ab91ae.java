package com.dravotra.djopusapakahitucinta.offline;

// SKELETON: to be written (issue 5).
public class Audioplayer_1598381244_3ff0ab91ae extends AudioplayerActivity {
}

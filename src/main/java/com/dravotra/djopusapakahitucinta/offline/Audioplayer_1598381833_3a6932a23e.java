package com.dravotra.djopusapakahitucinta.offline;

// SKELETON: to be written (issue 5).
public class Audioplayer_1598381833_3a6932a23e extends AudioplayerActivity {
}

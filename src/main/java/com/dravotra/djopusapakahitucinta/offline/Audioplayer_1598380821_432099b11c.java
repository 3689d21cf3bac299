package com.dravotra.djopusapakahitucinta.offline;

// SKELETON: to be written (issue 5).
public class Audioplayer_1598380821_432099b11c extends AudioplayerActivity {
}

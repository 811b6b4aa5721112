/* Stand-in for native libraries that the code only loads (libffmpeg, libadas_lib): nothing of theirs is called. */

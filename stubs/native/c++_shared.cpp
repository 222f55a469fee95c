// Stand-in for Android's shared C++ runtime (libc++_shared.so), which GeographicUtils loads
// before geographic-utils. On this host g++ links its own runtime, so this library is empty.

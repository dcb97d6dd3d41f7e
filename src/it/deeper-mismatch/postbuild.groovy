def log = new File(basedir, 'build.log').text
assert log.contains('[WARNING] org.example:app depends on org.example:lib-a version 1.0 but org.example:lib-c wants version 2.0')
// lib-b and lib-c come in at 2.0, but the project does not declare them directly.
assert !log.contains('depends on org.example:lib-b')
assert !log.contains('depends on org.example:lib-c')

def log = new File(basedir, 'build.log').text
assert log.contains('[ERROR] org.example:app depends on org.example:lib-b version 1.0 but org.example:lib-a wants version 2.0')
assert log.contains('[ERROR] org.example:app depends on org.example:lib-c version 1.0 but org.example:lib-b wants version 2.0')
assert log.contains('[WARNING] org.example:app depends on org.example:lib-a version 1.0 but org.example:lib-c wants version 2.0')
assert log.contains('Fatal Version Mismatch')

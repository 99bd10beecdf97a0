#!/usr/bin/env python3
"""Recomputes the pom's exclude list: the first commit's files that don't compile yet.

Starts from every file under src/main/java (or, with --keep, from the list now in the pom),
compiles, moves each file with an error into the list, and repeats until the build compiles.
An error in stubs/ or in generated code stops it: those must compile whole.
Run from the project's root: python3 .ci/excludes.py [--keep] [--once] [-Dbdir=NAME]
With --once it stops after the first round (its log lists every error of the files it starts with).
With -Dbdir=NAME it builds in NAME/ from a private copy of the pom, pom-NAME.xml, and leaves pom.xml alone.
"""
import os, re, subprocess, sys

ROOT = os.getcwd()
SRC = "src/main/java/"
BEGIN, END = "<!-- EXCLUDES BEGIN -->", "<!-- EXCLUDES END -->"
KT = re.compile(r"^\[ERROR\] (?:e: )?(?:file://)?(/\S+?\.(?:kt|java)):\d+:\d+ ")
JAVA = re.compile(r"^\[ERROR\] (/\S+?\.java):\[\d+,\d+\] ")
extra = [a for a in sys.argv[1:] if a.startswith("-D")]
bdir = next((a.split("=", 1)[1] for a in extra if a.startswith("-Dbdir=")), "target")
POM = "pom.xml" if bdir == "target" else f"pom-{bdir}.xml"
if POM != "pom.xml" and ("--keep" not in sys.argv or not os.path.exists(POM)):
    open(POM, "w").write(open("pom.xml").read())


def read_pom():
    return open(POM).read()


def current():
    pom = read_pom()
    body = pom[pom.index(BEGIN) + len(BEGIN):pom.index(END)]
    return {p.replace("$$", "$") for p in re.findall(r'<exclude name="([^"]+)"/>', body)}


def write(excl):
    pom = read_pom()
    a, b = pom.index(BEGIN) + len(BEGIN), pom.index(END)
    indent = "\n                    "
    # Ant reads $$ as one $
    body = "".join(f'{indent}<exclude name="{p.replace("$", "$$")}"/>' for p in sorted(excl)) + indent
    open(POM, "w").write(pom[:a] + body + pom[b:])


def all_sources():
    out = set()
    for d, _, fs in os.walk(SRC):
        for f in fs:
            if f.endswith((".kt", ".java")):
                out.add(os.path.relpath(os.path.join(d, f), SRC))
    return out


def clean_own_classes():
    """Removes own classes left by an earlier build, so that an excluded file can't be linked stale."""
    classes = os.path.join(bdir, "classes")
    for base in (SRC, "stubs/"):
        for d, _, fs in os.walk(base):
            if any(f.endswith((".kt", ".java")) for f in fs):
                pkg = os.path.join(classes, os.path.relpath(d, base))
                if os.path.isdir(pkg):
                    for f in os.listdir(pkg):
                        if f.endswith(".class"):
                            os.remove(os.path.join(pkg, f))


def main():
    srcs = all_sources()
    excl = (current() & srcs) if "--keep" in sys.argv else set()
    src_dir = os.path.abspath(os.path.join(bdir, "src")) + "/"
    for rnd in range(1, 60):
        write(excl)
        clean_own_classes()
        r = subprocess.run(["mvn", "-o", "-B", "-q", "-f", POM, "compile", *extra], capture_output=True, text=True)
        log = r.stdout + r.stderr
        open(os.path.join(bdir, "excludes.log"), "w").write(log)
        open(os.path.join(bdir, f"excludes-round{rnd}.log"), "w").write(log)
        if rnd == 1:
            open(os.path.join(bdir, "excludes-first.log"), "w").write(log)
        bad, other = set(), set()
        for line in log.splitlines():
            m = KT.match(line) or JAVA.match(line)
            if not m:
                continue
            path = m.group(1)
            if path.startswith(src_dir):
                bad.add(os.path.relpath(path, src_dir))
            else:
                other.add(os.path.relpath(path, ROOT))
        print(f"round {rnd}: {len(srcs) - len(excl)} in, {len(bad)} more out, rc={r.returncode}", flush=True)
        print(*sorted(bad), sep="\n    ", flush=True)
        if other:
            print("errors outside the first commit's files (fix these):", *sorted(other), sep="\n  ")
            print(f"see {bdir}/excludes.log")
            sys.exit(1)
        if r.returncode == 0:
            print(f"done: {len(srcs) - len(excl)} of {len(srcs)} first-commit files compile")
            return
        if not bad:
            print(f"build failed without a file to exclude: see {bdir}/excludes.log")
            sys.exit(1)
        excl |= bad
        if "--once" in sys.argv:
            return
    sys.exit(1)


main()

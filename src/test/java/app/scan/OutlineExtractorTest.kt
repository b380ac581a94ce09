/*
 * Checks OutlineExtractor.parseOutline on JSX screens. It covers the interactive elements with
 * their role, name, line, test id, guarding condition, target and overlay, the early-return
 * states, the data calls and the imports. Each list is rendered field by field, with null printed
 * as null, and compared in source order. A Python file or a very large source gives an outline
 * holding only the file name.
 */
package app.scan

import com.c0x12c.testpilot.facts.ScreenOutline
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OutlineExtractorTest {
    @Test
    fun `parseOutline finds the elements, states, calls and imports of a screen`() {
        val source = """
            import { useQuery } from '@tanstack/react-query';

            export function Screen({ id, isAdmin }) {
              const { data, isLoading, error } = useQuery({ queryKey: ['user', id] });
              const save = () => fetch('/api/save', { method: 'post' });
              if (isLoading) {
                return <Spinner />;
              }
              if (error) {
                return <p>Could not load</p>;
              }
              return (
                <div>
                  <Link to="/home">Home</Link>
                  {isAdmin && <Button onClick={() => navigate('/admin')}>Admin</Button>}
                  <DialogTrigger>Delete</DialogTrigger>
                  <input type="search" placeholder="Find" data-testid="q" />
                </div>
              );
            }
        """.trimIndent()
        val outline = OutlineExtractor.parseOutline("Screen.tsx", source)
        // Link gets its to target, and the Button under isAdmin && takes isAdmin as its condition
        // and the navigate argument as its target. DialogTrigger gets the dialog overlay, and a
        // search input becomes a searchbox named by its placeholder with test id q.
        assertEquals(
            listOf(
                "link Home 14 null null /home null",
                "button Admin 15 null isAdmin /admin null",
                "button Delete 16 null null null dialog",
                "searchbox Find 17 q null null null",
            ),
            outline.nodes.map { "${it.role} ${it.name} ${it.line} ${it.testId} ${it.condition} ${it.target} ${it.overlay}" },
        )
        // Each return under an if gives a state named by its condition, with the returned tag or
        // text and the line of the if.
        assertEquals(
            listOf("loading isLoading <Spinner> 6", "error error Could not load 9"),
            outline.states.map { "${it.kind} ${it.condition} ${it.shows} ${it.line}" },
        )
        // useQuery is read as QUERY with its queryKey text, and fetch as its method upper-cased
        // with the URL.
        assertEquals(listOf("QUERY ['user', id] 4", "POST /api/save 5"), outline.calls.map { "${it.method} ${it.target} ${it.line}" })
        assertEquals(listOf("@tanstack/react-query"), outline.imports)
    }

    @Test
    fun `roles, guards and states follow their rules`() {
        val source = """
            export function Panel({ items, role, open }) {
              if (items.length === 0) {
                return <Empty>Nothing yet</Empty>;
              }
              if (!role) {
                return null;
              }
              const rows = items.map((item) => {
                if (item.hidden) {
                  return <Row />;
                }
                return <Row />;
              });
              return (
                <div>
                  {open ? <SelectTrigger aria-label="Sort" /> : <Button>Open</Button>}
                  <input type="hidden" name="token" />
                  <div role="tab">Overview</div>
                  {open && (role ? <AlertDialogTrigger>Remove</AlertDialogTrigger> : null)}
                </div>
              );
            }
        """.trimIndent()
        val outline = OutlineExtractor.parseOutline("Panel.jsx", source)
        // A ternary gives its condition to the true branch and not (open) to the false one, and
        // nested conditions are joined with and. SelectTrigger becomes a combobox named by
        // aria-label with the select overlay. An explicit role attribute is kept, and the hidden
        // input is skipped.
        assertEquals(
            listOf(
                "combobox Sort open select",
                "button Open not (open) null",
                "tab Overview null null",
                "button Remove open and role dialog",
            ),
            outline.nodes.map { "${it.role} ${it.name} ${it.condition} ${it.overlay}" },
        )
        // items.length === 0 gives empty, return null under !role gives role with nothing shown,
        // and the guarded return in the map callback gives a condition state; the unguarded return
        // after it gives none.
        assertEquals(
            listOf("empty Nothing yet", "role nothing", "condition <Row>"),
            outline.states.map { "${it.kind} ${it.shows}" },
        )
    }

    @Test
    fun `other languages and oversized sources give an outline naming only the file`() {
        assertEquals(ScreenOutline(listOf("app.py")), OutlineExtractor.parseOutline("app.py", "print('hi')"))
        val huge = "export const A = () => <Button>Go</Button>;\n".repeat(10000)
        // 10000 copies of one line make a source large enough that parseOutline returns only the
        // file name.
        assertEquals(ScreenOutline(listOf("Huge.tsx")), OutlineExtractor.parseOutline("Huge.tsx", huge))
    }
}
